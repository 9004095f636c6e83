/*
 * Runs designs in this JVM behind the licence check, or in a separate JVM through EngineLauncher.
 * It judges the engine's run from the test component's counters: starting and ending hooks,
 * periodic cycles and cycle listeners, and the component compile being logged. It also checks that
 * a component of another product is refused and that both startup waits hold.
 */
package com.norsavia.rtengine;

import static com.norsavia.rtengine.EngineTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.norsavia.common.PlatformSettings;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * Running a design behind the licence check
 */
class EngineRunTest {

    private static final String COMPONENT = TestComponent.class.getName();

    private static String startup(String type, String... settings) {
        // Builds the startupInfo property: the startup type is the enum constant named by type,
        // and settings are extra property elements placed after it.
        return "<void property=\"startupInfo\"><void property=\"startupType\"><object class=\"com.norsavia.design.GAppStartupInfo$StartupType\" field=\""
                + type + "\"/></void>" + String.join("", settings) + "</void>";
    }

    private static TestComponent counter(GAppEngine engine) {
        return (TestComponent) engine.getDesign().getComponentFromName("Counter1").getGAppBean();
    }

    @Test
    void runsThreadsWithStartingHookCycleListenersAndPrecompiledSources() throws Exception {
        File design = writeDesign("Run.gapp", component(COMPONENT, "Counter1", 0), thread("Main", "PERIODIC", 20, "Counter1"));
        GAppEngine engine = runBehindLicence(design);
        TestComponent counter = counter(engine);

        assertTrue(counter.started);
        waitFor(() -> counter.cycles >= 3 && counter.cyclesHeard >= 3, 5000);
        // COUNT and the counter are read while the thread keeps running, so they may differ by one
        // cycle, hence the delta of 1.
        assertEquals(counter.cycles, engine.getDesign().getNumberVariableValue("counter1.COUNT").getIntValue(), 1);
        // The log sits in the runtime data folder and is named after the design file, Run.
        String log = Files.readString(new File(PlatformSettings.GetApplicationRuntimeDataDirectory("Run"), "Run.log").toPath());
        assertTrue(log.contains("Compiled the code of 1 of 1 components"), log);
    }

    @Test
    void endsWithEndingHookAndExitZeroWhenTheLastThreadEnds() throws Exception {
        File design = writeDesign("Ending.gapp", component(COMPONENT, "Counter1", 0), thread("Events", "EVENT_TRIGGERED", 0, "Counter1"));
        StringBuilder output = new StringBuilder();
        // The launcher sends the event-triggered thread one event, then the exit event. The JVM
        // must then exit 0 within 60 s on its own, with the ending line printed.
        assertEquals(0, finish(startJava(WORK, EngineLauncher.class.getName(), design.getPath(), "end-threads"), output, 60), output.toString());
        assertTrue(output.toString().contains("Counter1 ending"), output.toString());
    }

    @Test
    void refusesComponentOfAnotherProduct() throws Exception {
        File design = writeDesign("OtherProduct.gapp", component(COMPONENT, "Counter1", 7));
        // The error arises inside one of the methods the support class calls by reflection, so it
        // arrives wrapped in InvocationTargetException. Product value 7 is used here where the
        // other designs use 0.
        InvocationTargetException ex = assertThrows(InvocationTargetException.class, () -> startBehindLicence(design));
        assertTrue(ex.getCause().getMessage().contains("not supported in this product"));
    }

    @Test
    void waitsTheStartupDelay() throws Exception {
        File design = writeDesign("Delayed.gapp", startup("TIME_DELAY", "<void property=\"timeDelaySeconds\"><float>1.0</float></void>"));
        GAppEngine engine = startBehindLicence(design);
        long started = System.currentTimeMillis();
        engine.startEngine();
        assertTrue(System.currentTimeMillis() - started >= 1000);
    }

    @Test
    void waitsUntilTheStartupTagReadsGood() throws Exception {
        File tag = new File(System.getProperty("memdb.dir"), "plant/ready");
        // The file is deleted first so that one left by an earlier run cannot let the engine start
        // at once.
        tag.delete();
        File design = writeDesign("TagWait.gapp", component(COMPONENT, "Counter1", 0), thread("Main", "PERIODIC", 20, "Counter1"),
                startup("WAIT_FOR_TAG_GOOD_VALUE", "<void property=\"tagGroup\"><string>plant</string></void><void property=\"tagName\"><string>ready</string></void>"));
        GAppEngine engine = startBehindLicence(design);
        // startEngine blocks until the tag reads good, so it runs on a thread of its own.
        Thread starter = new Thread(engine::startEngine);
        starter.start();

        Thread.sleep(1500);
        assertTrue(starter.isAlive());
        assertEquals(0, counter(engine).cycles);

        tag.getParentFile().mkdirs();
        // Writing 1 to the tag's file is what this test expects to make the tag read good and
        // release startEngine.
        Files.writeString(tag.toPath(), "1");
        starter.join(5000);
        waitFor(() -> counter(engine).cycles > 0, 5000);
    }
}
