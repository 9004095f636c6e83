/*
 * A GAppBean that the engine runs as Counter1 in the tests. execute, called on each cycle of its
 * thread, counts cycles and publishes the count as a GOOD number. It also records the start and
 * thread-cycle callbacks and supplies one Java source to precompile. Its public add and fileName
 * methods are targets for remote function calls.
 */
package com.norsavia.rtengine;

import com.norsavia.common.Data;
import com.norsavia.design.GAppBean;
import com.norsavia.design.GAppThread;
import com.norsavia.design.IGAppThreadCycleListener;
import com.norsavia.design.IPrecompilable;

import java.io.File;
import java.util.Map;

/**
 * A component plug-in for the tests: counts its cycles in its number variable "count"
 */
public class TestComponent extends GAppBean implements IGAppThreadCycleListener, IPrecompilable {

    //runtime-only state, carried into a refreshed design
    transient int cycles;
    /**
     * volatile so that a write from an engine thread is seen by any other thread that reads the
     * field.
     */
    volatile int cyclesHeard;
    volatile boolean started;

    public TestComponent() {
        addNumber("count", 0);
    }

    @Override
    public void execute(GAppThread thread) {
        cycles++;
        // The whole Data of "count" is replaced each cycle, stamped with the current time.
        getVariables().put("count", new Data(System.currentTimeMillis(), cycles, Data.GOOD));
    }

    @Override
    public void applicationStarting() {
        started = true;
    }

    @Override
    public void applicationEnding() {
        System.out.println(getName() + " ending");
    }

    @Override
    public String[] getListeningThreadNames() {
        return null;
    }

    @Override
    public void threadCycleCompleted(String threadName) {
        cyclesHeard++;
    }

    @Override
    public Map<String, String> getSourceToCompile() {
        // Keyed by the full class name with the source as value, the same map form
        // DynamicCompiler.precompile takes in UtilsTest.
        return Map.of("generated.Twice", "package generated; public class Twice { public static double of(double v) { return 2 * v; } }");
    }

    public Double add(Double a, Double b) {
        return a + b;
    }

    public String fileName(File file) {
        return file.getName();
    }
}
