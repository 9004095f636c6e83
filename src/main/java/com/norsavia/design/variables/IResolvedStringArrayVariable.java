/*
 * Reads and replaces a string array variable as plain Strings.
 */
package com.norsavia.design.variables;

public interface IResolvedStringArrayVariable {

    String[] getStringArray();

    void setStringArray(String[] value);
}
