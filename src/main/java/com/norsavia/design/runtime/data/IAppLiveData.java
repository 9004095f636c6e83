/*
 * Read-only view of an application's latest live values: the threads that completed, the variable
 * names, each value by name, and display text resolved against a design.
 */
package com.norsavia.design.runtime.data;

import com.norsavia.design.Design;

/**
 * The last live data received from a running application
 */
public interface IAppLiveData {

    String[] getCompletedThreadNames();

    String[] getVariableNames();

    Object getVariableValue(String variableName);

    String getVariableDisplayValue(Design design, String variableName);
}
