/*
 * Snapshot of one thread's cycle path, stamped with the time the object was built.
 */
package com.norsavia.design.runtime;

import java.util.Date;
import java.util.HashSet;

/**
 * The connections a thread ran in one cycle
 */
public class ThreadExecutionPath {

    private final String threadName;
    private final HashSet<String> executionPath;
    private final Date executionTime = new Date();

    public ThreadExecutionPath(String thread, HashSet<String> path) {
        this.threadName = thread;
        // The caller's set is stored without a copy; a set from GAppThread can be passed as it is,
        // because each cycle there builds a new one.
        this.executionPath = path;
    }

    public String getThreadName() {
        return threadName;
    }

    public HashSet<String> getExecutionPath() {
        return executionPath;
    }

    /**
     * @return when this path was recorded
     */
    public Date getExectionTime() {
        return executionTime;
    }
}
