/*
 * Stores a component's name and its variables in two maps that stay in step because every
 * declaration goes through declare. Numbers are wrapped as GOOD Data stamped with the time of
 * declaration. ResolvedVariable reads and writes the variables map directly, and its type numbers
 * fill variableTypes. The engine hooks do nothing here; subclasses override the ones they need.
 */
package com.norsavia.design;

import com.norsavia.common.Data;
import com.norsavia.design.variables.ResolvedVariable;

import java.util.Map;
import java.util.TreeMap;

/**
 * A component's bean: its name, its variables and the hooks the engine calls. Component classes
 * extend it; a component that only holds variables is a plain GAppBean.
 */
public class GAppBean {

    private String name = "";

    //values and kinds of the variables by name, in any case
    private final Map<String, Object> variables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Keys compare case-insensitively: declaring LEVEL after Level replaces the value and the
     * type, but the map keeps the first spelling, Level.
     */
    private final Map<String, Integer> variableTypes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the current value of each variable: a Data for a number, a String, a Data[] for a
     * number array, a String[], and a Data[][] for either matrix (a string matrix cell holds a String)
     */
    public Map<String, Object> getVariables() {
        // Returns the live map; ResolvedVariable writes new values straight into it.
        return variables;
    }

    /**
     * @return the kind of each variable, as numbered by {@link ResolvedVariable#getVariableType()}
     */
    public Map<String, Integer> getVariableTypes() {
        return variableTypes;
    }

    //variable declarations, as the design file makes them

    public void addNumber(String varName, double value) {
        declare(varName, ResolvedVariable.NUMBER, toData(value));
    }

    public void addString(String varName, String value) {
        declare(varName, ResolvedVariable.STRING, value);
    }

    public void addNumberArray(String varName, double[] values) {
        declare(varName, ResolvedVariable.NUMBER_ARRAY, toData(values));
    }

    public void addStringArray(String varName, String[] values) {
        // The clone keeps later changes to the caller's array away from the variable; the number
        // forms build new arrays anyway when they convert to Data.
        declare(varName, ResolvedVariable.STRING_ARRAY, values.clone());
    }

    public void addNumberMatrix(String varName, double[][] values) {
        // Each row keeps its own length, so a jagged double[][] stays jagged.
        Data[][] matrix = new Data[values.length][];
        for (int i = 0; i < values.length; i++) {
            matrix[i] = toData(values[i]);
        }
        declare(varName, ResolvedVariable.NUMBER_MATRIX, matrix);
    }

    public void addStringMatrix(String varName, String[][] values) {
        Data[][] matrix = new Data[values.length][];
        for (int i = 0; i < values.length; i++) {
            // Each cell becomes a Data holding the String, which is the shape ResolvedVariable
            // expects for STRING_MATRIX.
            matrix[i] = ResolvedVariable.toData(values[i]);
        }
        declare(varName, ResolvedVariable.STRING_MATRIX, matrix);
    }

    private void declare(String varName, int type, Object value) {
        // Declaring a name again with another kind replaces both its type and its value.
        variableTypes.put(varName, type);
        variables.put(varName, value);
    }

    private static Data toData(double value) {
        // Each element gets its own timestamp at declaration, so the stamps in a long array can
        // span more than one millisecond.
        return new Data(System.currentTimeMillis(), value, Data.GOOD);
    }

    private static Data[] toData(double[] values) {
        Data[] data = new Data[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = toData(values[i]);
        }
        return data;
    }

    //hooks called by the engine

    public void applicationStarting() throws Exception {
    }

    public void applicationPreRefresh() throws Exception {
    }

    public void applicationRefreshed() throws Exception {
    }

    public void applicationEnding() throws Exception {
    }

    /**
     * Runs the component's work for one cycle of a thread it is in
     */
    public void execute(GAppThread thread) throws Exception {
    }
}
