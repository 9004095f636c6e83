/*
 * Pairs a thread name with the variable names to send after that thread's cycles.
 */
package com.norsavia.design.runtime;

/**
 * The variables a live data subscriber wants each time the update thread completes a cycle
 */
public class LiveDataSubscriptionInfo {

    private final String updateThread;
    private final String[] variables;

    public LiveDataSubscriptionInfo(String updateThread, String[] variables) {
        this.updateThread = updateThread;
        // The array is kept as given, not copied, so later changes by the caller show through
        // getVariables.
        this.variables = variables;
    }

    public String getUpdateThread() {
        return updateThread;
    }

    public String[] getVariables() {
        return variables;
    }
}
