/*
 * Reads and replaces a single number variable as a Data value.
 */
package com.norsavia.design.variables;

import com.norsavia.common.Data;

public interface IResolvedNumberVariable {

    Data getNumberValue();

    void setNumberValue(Data value);
}
