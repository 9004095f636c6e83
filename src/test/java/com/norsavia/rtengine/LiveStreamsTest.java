/*
 * Runs one engine for the whole class, started in runPlant, on a design with a periodic thread
 * that runs Counter1 and then Grid1, and reads it through several routes. The routes are the
 * remote interface's realtime data, an AppLiveData writer and reader pair over byte streams, a
 * live data subscription, and execution path listeners. All tests share the static file and engine
 * set in runPlant, so that method must finish before any test runs. Values written by one test
 * stay in the running engine where other tests can see them.
 */
package com.norsavia.rtengine;

import static com.norsavia.rtengine.EngineTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.norsavia.design.runtime.IAppExecutionPathListener;
import com.norsavia.design.runtime.IAppRealtimeDataListener;
import com.norsavia.design.runtime.IAppRemoteInterface;
import com.norsavia.design.runtime.ILiveDataSubscription;
import com.norsavia.design.runtime.LiveDataSubscriptionInfo;
import com.norsavia.design.runtime.ThreadExecutionPath;
import com.norsavia.design.runtime.data.ILiveData;
import com.norsavia.rtengine.livedata.AppLiveData;
import com.norsavia.rtengine.remote.AppEngineRemoteInterface;
import com.norsavia.rtengine.remote.RemoteInterfaceFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Live data, subscriptions and execution paths of a running engine
 */
class LiveStreamsTest {

    /**
     * Path of the design the shared engine runs; each remote interface and subscription in the
     * tests is opened on it.
     */
    private static File file;
    private static GAppEngine engine;

    @BeforeAll
    static void runPlant() throws Exception {
        // Counter1 is a TestComponent, so its constructor adds "count" beside the four variables
        // listed here. Grid1 is a plain GAppBean whose 2x2 number and string matrices are written
        // as arrays of arrays.
        file = writeDesign("Streams.gapp",
                component(TestComponent.class.getName(), "Counter1", 0,
                        variable("addNumber", "index", "<double>1</double>"),
                        variable("addString", "label", "<string>cold</string>"),
                        variable("addNumberArray", "levels", doubles(1, 2, 3)),
                        variable("addStringArray", "names", strings("a", "b"))),
                component("com.norsavia.design.GAppBean", "Grid1", 0,
                        variable("addNumberMatrix", "values", "<array class=\"[D\">" + doubles(1, 2) + doubles(3, 4) + "</array>"),
                        variable("addStringMatrix", "texts", "<array class=\"[Ljava.lang.String;\">" + strings("x", "y") + strings("z", "w") + "</array>")),
                thread("Main", "PERIODIC", 50, "Counter1", "Grid1"));
        // Keeping the engine instance lets tests hand it to AppLiveData and ask it whether
        // execution path tracking is still on.
        engine = runBehindLicence(file);
    }

    @Test
    void liveDataHoldsEveryVariableWithItsCurrentValue() throws Exception {
        AppEngineRemoteInterface remote = new AppEngineRemoteInterface(file);
        AtomicInteger received = new AtomicInteger();
        remote.addAppRealtimeDataListener(new IAppRealtimeDataListener() {
            public void realtimeDataReceived(File appPath, IAppRemoteInterface from) {
                received.incrementAndGet();
            }

            public void realtimeDataConnectionClosed() {
            }
        });
        // The names and values are read only after at least two realtime updates have arrived,
        // within the 10000 given to waitFor.
        waitFor(() -> received.get() >= 2, 10000);

        AppLiveData data = remote.getAppLiveData();
        assertTrue(List.of(data.getVariableNames()).containsAll(List.of("Counter1.count", "Counter1.levels", "Counter1.label", "Counter1.names")));
        // A subscript may be a number or another variable: Counter1.index holds 1, so
        // levels[Counter1.index] resolves to levels[1], which is 2 in {1, 2, 3}. Numbers display
        // without ".0", and strings display in quotes.
        assertEquals("2", data.getVariableDisplayValue(null, "Counter1.levels[1]"));
        assertEquals("2", data.getVariableDisplayValue(null, "Counter1.levels[Counter1.index]"));
        assertEquals("\"cold\"", data.getVariableDisplayValue(null, "Counter1.label"));

        // The running engine applies the write, so the test polls the same AppLiveData object
        // until a later update shows "9" for levels[2].
        remote.updateApplicationVariables(new String[] {"Counter1.levels[2]"}, new double[] {9});
        waitFor(() -> data.getVariableDisplayValue(null, "Counter1.levels[2]").equals("9"), 10000);
        remote.close();
    }

    @Test
    void liveDataWriterSendsTheNamesAgainOnNewStreams() throws Exception {
        // A writer on the running engine; the loop gives it a new stream pair twice to check that
        // it starts each stream afresh.
        AppLiveData writer = new AppLiveData(engine, null, null);
        for (int i = 0; i < 2; i++) {
            ByteArrayOutputStream sent = new ByteArrayOutputStream();
            // Each pass gives the writer a fresh output buffer. A reader that sees only that
            // pass's bytes must still find Counter1.label, so the second stream has to carry the
            // variable names again.
            writer.setIOStream(new ByteArrayInputStream(new byte[] {1}), sent);
            writer.writeToStream(List.of());
            AppLiveData reader = new AppLiveData();
            reader.setIOStream(new ByteArrayInputStream(sent.toByteArray()), new ByteArrayOutputStream());
            reader.readFromStream();
            assertTrue(reader.hasStringValue("Counter1.label"));
        }
    }

    @Test
    void subscriptionDeliversEachVariableTypeForItsThread() throws Exception {
        // One name for each kind of variable, plus a single matrix element and a component that
        // does not exist; the order fixes the expected type codes below.
        String[] names = {"Counter1.count", "Counter1.label", "Counter1.levels", "Counter1.names", "Grid1.values", "Grid1.texts", "Grid1.values[1][0]", "Nope.x"};
        BlockingQueue<ILiveData[]> updates = new LinkedBlockingQueue<>();
        ILiveDataSubscription subscription = new RemoteInterfaceFactory().createLiveDataSubscription(file,
                new LiveDataSubscriptionInfo[] {new LiveDataSubscriptionInfo("main", names)}, (thread, data) -> updates.add(data));
        subscription.start();

        ILiveData[] data = updates.poll(20, TimeUnit.SECONDS);
        // The type codes are 1 for a number, 2 for a string, 3 for a number array, 4 for a string
        // array, 5 for a number matrix and 6 for a string matrix. A single matrix element comes
        // back as a number (1), and the unknown Nope.x gets 0.
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 1, 0}, java.util.Arrays.stream(data).mapToInt(ILiveData::getVariableType).toArray());
        assertEquals("cold", data[1].getValue());
        assertArrayEquals(new double[] {1, 2, 3}, (double[]) data[2].getValue());
        assertArrayEquals(new String[] {"a", "b"}, (String[]) data[3].getValue());
        assertArrayEquals(new double[][] {{1, 2}, {3, 4}}, (double[][]) data[4].getValue());
        assertArrayEquals(new String[][] {{"x", "y"}, {"z", "w"}}, (String[][]) data[5].getValue());
        // Grid1.values[1][0] is row 1, column 0 of {{1, 2}, {3, 4}}, so 3.0.
        assertEquals(3.0, data[6].getValue());
        assertNull(data[7].getValue());
        // A second update within 10 seconds shows the subscription keeps sending rather than
        // delivering once.
        assertNotNull(updates.poll(10, TimeUnit.SECONDS));
        subscription.close();
    }

    @Test
    void executionPathsStreamUntilTheLastListenerGoes() throws Exception {
        AppEngineRemoteInterface remote = new AppEngineRemoteInterface(file);
        BlockingQueue<ThreadExecutionPath> paths = new LinkedBlockingQueue<>();
        IAppExecutionPathListener listener = new IAppExecutionPathListener() {
            public void appExecPathReceived(File appPath, ThreadExecutionPath[] received) {
                paths.addAll(List.of(received));
            }

            public void appExecPathConnectionClosed() {
            }
        };
        remote.addAppExecutionPathListener(listener);

        ThreadExecutionPath path = paths.poll(10, TimeUnit.SECONDS);
        assertEquals("Main", path.getThreadName());
        // The path lists the thread's components in the order the design names them.
        assertTrue(path.getExecutionPath().contains("Counter1 -> Grid1"));

        // The streaming thread is taken before the listener goes, so the test can then join it and
        // check that it ended.
        Thread stream = (Thread) get(remote, "liveExecPathThread");
        remote.removeAppExecutionPathListener(listener);
        // Removing the only listener is expected to switch tracking off in the engine and end the
        // streaming thread within 10000 ms.
        waitFor(() -> !engine.isExecutionPathTrackingEnabled(), 10000);
        stream.join(10000);
        assertFalse(stream.isAlive());
    }

    @Test
    void factoryGivesOneLiveInterfacePerAppFile() {
        RemoteInterfaceFactory factory = new RemoteInterfaceFactory();
        IAppRemoteInterface remote = factory.getAppRemoteInterface(file);
        // Asking twice for the same file gives the same instance.
        assertSame(remote, factory.getAppRemoteInterface(file));
        assertNotNull(remote.getApplicationRuntimeInfo());
    }
}
