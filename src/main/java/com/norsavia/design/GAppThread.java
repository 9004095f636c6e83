/*
 * Runs a named list of components on its own Java thread, one cycle at a time, and reports each
 * cycle and its exit to a GAppThreadController. A periodic thread sleeps cycleTimeMs after each
 * cycle. An event-triggered thread blocks on a queue fed by newEvent and runs one cycle per event.
 * Components are looked up by name on every cycle, and when the controller asks, each cycle's
 * pairs of consecutive components are kept as the last execution path.
 */
package com.norsavia.design;

import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.Logger;

/**
 * A thread of a design: each cycle runs its components in order, periodically or once for each
 * event it is given.
 */
public class GAppThread {

    public enum ThreadExecutionType { PERIODIC, EVENT_TRIGGERED }

    /**
     * The event that ends an event-triggered thread
     */
    public static final String EXIT_EVENT = "__EXIT_THREAD__";

    private String name = "";
    private ThreadExecutionType executionType = ThreadExecutionType.PERIODIC;
    private long cycleTimeMs = 1000;
    private String[] componentNames = new String[0];

    /**
     * Public and volatile so other threads can poll it; startThread sets it and runCycles clears
     * it on exit.
     */
    public volatile boolean isRunning = false;

    private Thread thread;
    /**
     * Unbounded and kept across restarts; only an event-triggered thread reads it, so events
     * offered to a periodic or stopped thread stay queued.
     */
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    private volatile HashSet<String> lastExecutionPath;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ThreadExecutionType getExecutionType() {
        return executionType;
    }

    public void setExecutionType(ThreadExecutionType executionType) {
        this.executionType = executionType;
    }

    /**
     * @param cycleTimeMs the pause after each cycle of a periodic thread
     */
    public void setCycleTimeMs(long cycleTimeMs) {
        this.cycleTimeMs = cycleTimeMs;
    }

    /**
     * @param componentNames the components run each cycle, in order
     */
    public void setComponentNames(String[] componentNames) {
        this.componentNames = componentNames;
    }

    /**
     * Starts cycling; a thread that has ended can be started again
     */
    public synchronized void startThread(Design design, GAppThreadController controller, Logger logger) {
        // Set before start, so a caller reads true even before the new thread is scheduled.
        isRunning = true;
        thread = new Thread(() -> runCycles(design, controller, logger), name);
        thread.start();
    }

    public synchronized void interrupt() {
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Runs one cycle of an event-triggered thread; {@link #EXIT_EVENT} ends it
     */
    public void newEvent(String event) {
        events.offer(event);
    }

    /**
     * @return the connections run in the last cycle, or null when paths were not tracked
     */
    public HashSet<String> getLastExecutionPath() {
        return lastExecutionPath;
    }

    private void runCycles(Design design, GAppThreadController controller, Logger logger) {
        try {
            while (!controller.shouldThreadExit(this)) {
                // take blocks until an event arrives. Only the exit event is compared, and other
                // event strings are not passed to the components.
                if (executionType == ThreadExecutionType.EVENT_TRIGGERED && EXIT_EVENT.equals(events.take())) {
                    break;
                }

                runCycle(design, controller, logger);

                if (executionType == ThreadExecutionType.PERIODIC) {
                    // The pause comes after the cycle, so the period is the run time plus
                    // cycleTimeMs: 200 ms of work with 1000 gives about 1200 ms.
                    Thread.sleep(cycleTimeMs);
                }
            }
        }
        catch (InterruptedException ex) {
            //interrupted by the application shutting down
        }
        finally {
            // The finally block runs on a normal exit, an interrupt or an unchecked exception, so
            // the controller hears of every exit once per run.
            isRunning = false;
            controller.threadExited(this);
        }
    }

    private void runCycle(Design design, GAppThreadController controller, Logger logger) {
        controller.threadCycleStarted(this);

        // With tracking off, path stays null and getLastExecutionPath returns null after the
        // cycle.
        HashSet<String> path = controller.isExecutionPathTrackingEnabled() ? new HashSet<>() : null;
        String previous = null;

        for (String componentName : componentNames) {
            DesignComponent comp = design.getComponentFromName(componentName);

            if (comp == null) {
                logger.warn("Thread {} has no component named {}", name, componentName);
                // A missing component is skipped without breaking the chain: for Read, Calc and
                // Write with Calc missing, the path is {Read -> Write}.
                continue;
            }

            try {
                comp.getGAppBean().execute(this);
            }
            catch (Exception ex) {
                // A component that fails is logged and the cycle goes on; it still counts in the
                // path.
                logger.error("Error in component {} of thread {}", comp.getName(), name, ex);
            }

            if (path != null && previous != null) {
                // The HashSet keeps a repeated pair only once, and a single component gives an
                // empty set.
                path.add(previous + " -> " + comp.getName());
            }
            previous = comp.getName();
        }

        // Each cycle replaces the whole set with a new one, so readers never see a set while it is
        // being filled.
        lastExecutionPath = path;
        controller.threadCycleComplete(this);
    }
}
