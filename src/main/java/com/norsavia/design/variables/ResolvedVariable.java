/*
 * The constructor parses a variable name into a bean, a key and fixed numeric indices, once; later
 * calls read or write that slot of the bean's variables map. The resolved type follows from the
 * declared kind and the number of subscripts, and any name that does not resolve leaves it at 0.
 * The typed views from getNumber and its siblings cast the stored value, so callers check
 * getVariableType first, as Design.resolve does.
 */
package com.norsavia.design.variables;

import com.norsavia.common.Data;
import com.norsavia.design.Design;
import com.norsavia.design.DesignComponent;
import com.norsavia.design.GAppBean;
import com.norsavia.utils.text.TextUtils;

/**
 * A variable of a design found by its name, "Component.variable", in any case. Each subscript
 * takes one dimension off an array or matrix: Tank.levels[2] is a number, Grid.values[0] an array
 * and Grid.values[0][1] a number. A subscript is a whole number or a number variable.
 */
public class ResolvedVariable {

    public static final int NUMBER = 1;
    public static final int STRING = 2;
    public static final int NUMBER_ARRAY = 3;
    public static final int STRING_ARRAY = 4;
    public static final int NUMBER_MATRIX = 5;
    public static final int STRING_MATRIX = 6;

    private final String variableName;
    private GAppBean bean;
    /**
     * key and kind can stay unset, and indices empty, when resolution stops early; isValid, not
     * these fields, tells whether the name resolved.
     */
    private String key;
    private int kind;
    private int[] indices = new int[0];
    private int variableType = 0;

    public ResolvedVariable(String name, Design design) {
        this.variableName = name;

        int bracket = name.indexOf('[');
        // The base name is everything before the first bracket, trimmed, so Tank.levels [2] still
        // has the base Tank.levels.
        String baseName = (bracket >= 0 ? name.substring(0, bracket) : name).trim();
        int dot = baseName.lastIndexOf('.');
        // The last dot splits the bean from the key, so A.B.c looks up bean A.B; a name with no
        // dot, or with its only dot first, stays unresolved.
        if (dot <= 0) {
            return;
        }

        String beanName = baseName.substring(0, dot);
        DesignComponent comp = design.getComponentFromName(beanName);
        // A component takes priority over the global bean, so the global variables are reached
        // only when no component has the same name.
        bean = comp != null ? comp.getGAppBean()
                : beanName.equalsIgnoreCase(design.getGlobalVariablesBean().getName()) ? design.getGlobalVariablesBean() : null;
        key = baseName.substring(dot + 1);

        // The key lookup is case-insensitive through the bean's TreeMap.
        Integer declaredKind = bean != null ? bean.getVariableTypes().get(key) : null;
        if (declaredKind == null) {
            return;
        }
        kind = declaredKind;

        String[] subscripts = TextUtils.GetArraySubscripts(name);
        indices = new int[subscripts.length];
        try {
            for (int i = 0; i < subscripts.length; i++) {
                // Only plain digit strings are literals. Anything else is read as a number
                // variable and truncated, so Ctl.row holding 2.7 selects 2, and -1 leaves the name
                // unresolved.
                indices[i] = subscripts[i].matches("\\d+") ? Integer.parseInt(subscripts[i])
                        : design.getNumberVariableValue(subscripts[i]).getIntValue();
            }
        }
        catch (Exception ex) {
            // A subscript that is not a resolvable number variable leaves the type at 0. Index
            // bounds are not checked here, so an out-of-range index throws
            // ArrayIndexOutOfBoundsException later, in value or setValue.
            return;
        }

        //each subscript turns a matrix into an array and an array into a single value
        int type = kind - 2 * indices.length;
        // Worked cases: STRING_MATRIX (6) with one subscript gives 4, a string array, and with two
        // gives 2, a string; NUMBER_ARRAY (3) with two subscripts gives -1 and STRING (2) with one
        // gives 0, and both of these stay unresolved.
        variableType = type >= NUMBER ? type : 0;
    }

    public boolean isValid() {
        return variableType != 0;
    }

    public String getVariableName() {
        return variableName;
    }

    /**
     * @return 1 number, 2 string, 3 number array, 4 string array, 5 number matrix, 6 string
     * matrix, or 0 when the name does not resolve
     */
    public int getVariableType() {
        return variableType;
    }

    public IResolvedNumberVariable getNumber() {
        return new IResolvedNumberVariable() {
            @Override
            public Data getNumberValue() {
                // The cast is unchecked and holds only when the resolved type is NUMBER.
                return (Data) value();
            }

            @Override
            public void setNumberValue(Data value) {
                setValue(value);
            }
        };
    }

    public IResolvedStringVariable getString() {
        return new IResolvedStringVariable() {
            @Override
            public String getStringValue() {
                Object value = value();
                // A string matrix cell is a Data holding the String; a string array element or a
                // string variable is the String itself.
                return value instanceof Data ? (String) ((Data) value).getValue() : (String) value;
            }

            @Override
            public void setStringValue(String value) {
                // Inside a string matrix the String is wrapped in a new GOOD Data, which keeps
                // cells in the shape getStringValue unwraps.
                setValue(kind == STRING_MATRIX ? new Data(System.currentTimeMillis(), value, Data.GOOD) : value);
            }
        };
    }

    public IResolvedNumberArrayVariable getNumberArray() {
        return new IResolvedNumberArrayVariable() {
            @Override
            public Data[] getNumberArray() {
                return (Data[]) value();
            }

            @Override
            public void setNumberArray(Data[] value) {
                setValue(value);
            }
        };
    }

    public IResolvedStringArrayVariable getStringArray() {
        return new IResolvedStringArrayVariable() {
            @Override
            public String[] getStringArray() {
                Object value = value();
                if (!(value instanceof Data[])) {
                    // For a string array variable this is the stored array itself, so writes into
                    // it change the variable; a matrix row is converted into a new array instead.
                    return (String[]) value;
                }
                Data[] row = (Data[]) value;
                String[] strings = new String[row.length];
                for (int i = 0; i < row.length; i++) {
                    strings[i] = row[i] != null ? (String) row[i].getValue() : null;
                }
                return strings;
            }

            @Override
            public void setStringArray(String[] value) {
                // A matrix row is replaced by new Data cells stamped with the current time;
                // without indices the whole stored value is replaced.
                setValue(kind == STRING_MATRIX ? toData(value) : value);
            }
        };
    }

    public IResolvedNumberMatrixVariable getNumberMatrix() {
        // Both matrix views return the stored Data[][] itself, with no copy.
        return () -> (Data[][]) value();
    }

    public IResolvedStringMatrixVariable getStringMatrix() {
        return () -> (Data[][]) value();
    }

    /**
     * @return the strings as the cells of a string matrix row
     */
    public static Data[] toData(String[] values) {
        Data[] row = new Data[values.length];
        for (int i = 0; i < values.length; i++) {
            row[i] = new Data(System.currentTimeMillis(), values[i], Data.GOOD);
        }
        return row;
    }

    private Object value() {
        // Each index steps one level into nested arrays; Data[] and String[] both pass the
        // Object[] cast through array covariance.
        Object value = bean.getVariables().get(key);
        for (int index : indices) {
            value = ((Object[]) value)[index];
        }
        return value;
    }

    private void setValue(Object value) {
        // With no subscripts the map entry is replaced. Otherwise the walk stops one level short
        // and stores into that array in place, so the map keeps the same outer array.
        if (indices.length == 0) {
            bean.getVariables().put(key, value);
            return;
        }
        Object container = bean.getVariables().get(key);
        for (int i = 0; i < indices.length - 1; i++) {
            container = ((Object[]) container)[indices[i]];
        }
        ((Object[]) container)[indices[indices.length - 1]] = value;
    }
}
