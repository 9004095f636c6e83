/*
 * Reads and replaces a single string variable as a String.
 */
package com.norsavia.design.variables;

public interface IResolvedStringVariable {

    String getStringValue();

    void setStringValue(String value);
}
