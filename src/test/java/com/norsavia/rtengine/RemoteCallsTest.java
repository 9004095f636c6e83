/*
 * Each test writes its own design file, runs an engine behind the licence and drives it through a
 * new AppEngineRemoteInterface on the same file. The tests cover reloading the design from disk
 * while running and while still starting, writing number, array and string variables, and calling
 * a component's public method remotely. PLANT is the base design. EXTRA is added when the file is
 * rewritten, so finding Extra1 proves the new file was loaded.
 */
package com.norsavia.rtengine;

import static com.norsavia.rtengine.EngineTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.Design;
import com.norsavia.rtengine.remote.AppEngineRemoteInterface;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * Refreshing the design, updating variables, remote function calls
 */
class RemoteCallsTest {

    private static final String COMPONENT = TestComponent.class.getName();

    /**
     * The third element turns on logUIUpdates, which the update test needs for UIUpdates.txt to be
     * written.
     */
    private static final String[] PLANT = {
        component(COMPONENT, "Counter1", 0,
                variable("addNumber", "level", "<double>1</double>"),
                variable("addString", "label", "<string>cold</string>"),
                variable("addNumberArray", "levels", doubles(1, 2, 3)),
                variable("addStringArray", "names", strings("a", "b"))),
        thread("Main", "PERIODIC", 50, "Counter1"),
        "<void property=\"logUIUpdates\"><boolean>true</boolean></void>"
    };

    private static final String EXTRA = component("com.norsavia.design.GAppBean", "Extra1", 0, variable("addNumber", "x", "<double>5</double>"));

    /**
     * Counter1 is looked up on every call because a refresh replaces the component instance.
     */
    private static TestComponent counter(GAppEngine engine) {
        return (TestComponent) engine.getDesign().getComponentFromName("Counter1").getGAppBean();
    }

    /**
     * Turns a read failure into a test failure instead of a checked exception, so the call can sit
     * inside a condition.
     */
    private static String read(File file) {
        try {
            return Files.readString(file.toPath());
        }
        catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    @Test
    void refreshLoadsTheSavedDesignAndKeepsRuntimeState() throws Exception {
        File file = writeDesign("Refresh.gapp", PLANT);
        GAppEngine engine = runBehindLicence(file);
        TestComponent before = counter(engine);
        // At least three cycles are needed first, so there is runtime state to carry over.
        waitFor(() -> before.cycles >= 3, 5000);

        // The file on disk keeps Counter1 and the thread and gains Extra1; the refresh then
        // reloads it.
        writeDesign("Refresh.gapp", PLANT[0], PLANT[1], EXTRA);
        new AppEngineRemoteInterface(file).refreshApplication();

        assertNotNull(engine.getDesign().getComponentFromName("Extra1"));
        TestComponent after = counter(engine);
        // A new instance whose cycles count is still at least 3 shows the transient cycles field
        // was carried over. The count must then keep rising, which shows the reloaded design runs.
        assertNotSame(before, after);
        assertTrue(after.cycles >= 3);
        int carried = after.cycles;
        waitFor(() -> after.cycles > carried, 5000);
    }

    @Test
    void refreshWhileStartingIsAppliedWhenStartupEnds() throws Exception {
        // TIME_DELAY with timeDelaySeconds 2 holds the engine in startup for two seconds.
        String delay = "<void property=\"startupInfo\"><void property=\"startupType\"><object class=\"com.norsavia.design.GAppStartupInfo$StartupType\" field=\"TIME_DELAY\"/></void>"
                + "<void property=\"timeDelaySeconds\"><float>2</float></void></void>";
        File file = writeDesign("RefreshStarting.gapp", PLANT[0], PLANT[1], delay);
        GAppEngine engine = startBehindLicence(file);
        // startEngine runs on its own thread so the test can act while the engine is still in its
        // startup delay.
        new Thread(engine::startEngine).start();
        AppEngineRemoteInterface remote = new AppEngineRemoteInterface(file);
        // Runtime info answering shows the engine is reachable before startup ends.
        waitFor(() -> remote.getApplicationRuntimeInfo() != null, 5000);

        writeDesign("RefreshStarting.gapp", PLANT[0], PLANT[1], EXTRA);
        remote.refreshApplication();

        // Extra1 is already present when the refresh call returns. Cycles then start once the
        // delay is over.
        assertNotNull(engine.getDesign().getComponentFromName("Extra1"));
        waitFor(() -> counter(engine).cycles > 0, 5000);
    }

    @Test
    void updatesVariablesAtTheNextCycleAndLogsThem() throws Exception {
        // The log lives in the runtime data directory named after the design. It is deleted first
        // so a log from an earlier run cannot satisfy the wait.
        File file = writeDesign("Updates.gapp", PLANT);
        File uiLog = new File(PlatformSettings.GetApplicationRuntimeDataDirectory("Updates"), "UIUpdates.txt");
        uiLog.delete();
        GAppEngine engine = runBehindLicence(file);
        AppEngineRemoteInterface remote = new AppEngineRemoteInterface(file);

        // Nope.x belongs to no component and is expected to be skipped and left out of the log.
        // levels[1] becomes 7 here, but the next call replaces the whole array.
        remote.updateApplicationVariables(new String[] {"Counter1.level", "Nope.x", "Counter1.levels[1]"}, new double[] {4.5, 1, 7});
        // The byte codes type the objects: 4 for the string array and 3 for the number array,
        // matching the codes in LiveStreamsTest. levels becomes {8.0, NaN}, two elements where
        // there were three.
        remote.updateApplicationVariables(new String[] {"Counter1.names", "Counter1.levels"}, new byte[] {4, 3},
                new Object[] {new String[] {"p", "q"}, new Double[] {8.0, Double.NaN}});
        remote.updateApplicationStringVariables(new String[] {"Counter1.label"}, new String[] {"hot"});

        // Waits for the line of the last call, the string update.
        waitFor(() -> uiLog.exists() && read(uiLog).contains("Counter1.label : hot"), 5000);
        Design design = engine.getDesign();
        assertEquals(4.5, design.getNumberVariableValue("Counter1.level").getDoubleValue());
        assertEquals(8.0, design.getNumberVariableValue("Counter1.levels[0]").getDoubleValue());
        // The NaN element reads back as a bad value, and this later write overrides the 7 from the
        // first call.
        assertTrue(design.getNumberVariableValue("Counter1.levels[1]").isBad());
        assertArrayEquals(new String[] {"p", "q"}, design.resolveStringArrayVariable("Counter1.names").getStringArray());
        assertEquals("hot", design.resolveStringVariable("Counter1.label").getStringValue());

        String log = read(uiLog);
        assertTrue(log.contains("Counter1.level : 4.5"), log);
        assertTrue(log.contains("Counter1.names : [p, q]"), log);
        assertFalse(log.contains("Nope.x"), log);
    }

    @Test
    void remoteFunctionCallReturnsTheResultOrFails() throws Exception {
        File file = writeDesign("Calls.gapp", PLANT);
        runBehindLicence(file);
        AppEngineRemoteInterface remote = new AppEngineRemoteInterface(file);

        // Counter1's public add method is called by name with boxed doubles, so 2.0 + 3.0 gives
        // 5.0.
        assertEquals(5.0, remote.remoteFunctionCall("Counter1", "add", new Object[] {2.0, 3.0}));
        assertTrue(assertThrows(Exception.class, () -> remote.remoteFunctionCall("Nope", "add", new Object[] {2.0, 3.0}))
                .getMessage().contains("No component named Nope"));
        // Counter1 has no subtract method, so the call must fail.
        assertThrows(Exception.class, () -> remote.remoteFunctionCall("Counter1", "subtract", new Object[] {2.0, 3.0}));
        //an argument of a class outside the allowed packages is refused before it is read
        assertThrows(Exception.class, () -> remote.remoteFunctionCall("Counter1", "fileName", new Object[] {new File("x")}));
    }
}
