/*
 * Read access to a string matrix variable as rows of Data.
 */
package com.norsavia.design.variables;

import com.norsavia.common.Data;

/**
 * Each cell's value is a String
 */
public interface IResolvedStringMatrixVariable {

    Data[][] getStringMatrix();
}
