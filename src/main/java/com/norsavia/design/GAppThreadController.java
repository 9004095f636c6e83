/*
 * Callbacks that GAppThread makes: an exit check before each cycle, a notice at the start and end
 * of each cycle, and one exit notice.
 */
package com.norsavia.design;

/**
 * Controls the threads of a running design
 */
public interface GAppThreadController {

    void threadExited(GAppThread thread);

    void threadCycleStarted(GAppThread thread);

    void threadCycleComplete(GAppThread thread);

    boolean shouldThreadExit(GAppThread thread);

    boolean isExecutionPathTrackingEnabled();
}
