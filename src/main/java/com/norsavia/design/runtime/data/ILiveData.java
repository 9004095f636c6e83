/*
 * One named variable value in an update, with a type number matching ResolvedVariable's numbering.
 */
package com.norsavia.design.runtime.data;

/**
 * One variable's value in a live data update
 */
public interface ILiveData {

    String getVariableName();

    /**
     * @return 1 number, 2 string, 3 number array, 4 string array, 5 number matrix, 6 string matrix
     */
    int getVariableType();

    Object getValue();
}
