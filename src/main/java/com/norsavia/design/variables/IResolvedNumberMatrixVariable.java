/*
 * Read access to a number matrix variable as rows of Data.
 */
package com.norsavia.design.variables;

import com.norsavia.common.Data;

public interface IResolvedNumberMatrixVariable {

    Data[][] getNumberMatrix();
}
