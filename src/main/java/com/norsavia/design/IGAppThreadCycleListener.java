/*
 * Contract for components told, by thread name, when a thread of the design finishes a cycle.
 */
package com.norsavia.design;

/**
 * A component told each time a thread completes a cycle
 */
public interface IGAppThreadCycleListener {

    /**
     * @return the threads listened to; null or none for all threads of the design
     */
    String[] getListeningThreadNames();

    void threadCycleCompleted(String threadName);
}
