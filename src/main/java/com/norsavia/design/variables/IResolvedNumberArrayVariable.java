/*
 * Reads and replaces a number array variable as Data elements.
 */
package com.norsavia.design.variables;

import com.norsavia.common.Data;

public interface IResolvedNumberArrayVariable {

    Data[] getNumberArray();

    void setNumberArray(Data[] value);
}
