/*
 * Starts engines either in this JVM through the test support or in a JVM of their own through
 * EngineLauncher, then checks them from outside. It checks the ports published for the design
 * file, a status call over the control port, and log lines over the network log port. It also
 * checks shutdown, both through the control port and, when no port is published, through the
 * process manager.
 */
package com.norsavia.rtengine;

import static com.norsavia.rtengine.EngineTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.norsavia.design.runtime.AppRuntimeInfo;
import com.norsavia.rtengine.remote.AppCall;
import com.norsavia.rtengine.remote.AppCallResponse;
import com.norsavia.rtengine.remote.AppEngineRemoteInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/**
 * The control port, shutting the application down, the network log
 */
class ControlPortTest {

    private static final String COMPONENT = TestComponent.class.getName();

    @Test
    void publishesControlAndLogPortsAndAnswersStatus() throws Exception {
        File design = writeDesign("Status.gapp", component(COMPONENT, "Counter1", 0), thread("Main", "PERIODIC", 50, "Counter1"));
        GAppEngine engine = runBehindLicence(design);

        // The published data port is the control port that the status call below connects to.
        AppRuntimeInfo info = new AppEngineRemoteInterface(design).getApplicationRuntimeInfo();
        assertTrue(info.getDataSocket() >= GAppEngineControlThread.START_PORT);
        assertEquals(get(engine, "networkLogPort"), info.getLogSocket());

        try (Socket socket = new Socket(AppEngineRemoteInterface.APP_SERVER_HOST, info.getDataSocket())) {
            ObjectOutputStream writer = new ObjectOutputStream(socket.getOutputStream());
            writer.writeObject(new AppCall(design.getAbsolutePath(), AppCall.CHECK_STATUS_CALL));
            writer.flush();
            // The ObjectInputStream is made only after the flush, because its constructor blocks
            // until the other side's stream header arrives.
            assertTrue(((AppCallResponse) new ObjectInputStream(socket.getInputStream()).readObject()).isSuccess());
        }

        //stop releases the control port and ends its listener
        GAppEngineControlThread control = (GAppEngineControlThread) get(engine, "controlThread");
        control.stop();
        control.clientListenerThread.join(5000);
        assertFalse(control.clientListenerThread.isAlive());
    }

    @Test
    void networkLogSendsLogLinesToItsClients() throws Exception {
        File design = writeDesign("NetLog.gapp");
        GAppEngine engine = startBehindLicence(design);
        int logPort = (int) get(engine, "networkLogPort");
        assertTrue(logPort >= 51010);

        try (Socket socket = new Socket(AppEngineRemoteInterface.APP_SERVER_HOST, logPort)) {
            // The read timeout makes readLine throw rather than hang if the line never comes.
            socket.setSoTimeout(10000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            Thread.sleep(300);
            engine.getLogger().info("valve opened");
            String line;
            while (!(line = reader.readLine()).contains("valve opened")) {
                //lines of other engines in this JVM
            }
            assertTrue(line.endsWith("INFO  valve opened"), line);
        }
    }

    @Test
    void shutdownStopsThreadsAndProcess() throws Exception {
        File design = writeDesign("Shutdown.gapp", component(COMPONENT, "Counter1", 0), thread("Main", "PERIODIC", 50, "Counter1"));
        // The run mode starts the engine in its own JVM. awaitLine consumes output up to the
        // started line, so the check below sees only what follows.
        Process engine = startJava(WORK, EngineLauncher.class.getName(), design.getPath(), "run");
        awaitLine(engine, "started");

        new AppEngineRemoteInterface(design).shutdownApplication();
        StringBuilder output = new StringBuilder();
        // The exit code must be 0 within 30 s, and the output must hold the line that marks
        // Counter1 ending.
        assertEquals(0, finish(engine, output, 30), output.toString());
        assertTrue(output.toString().contains("Counter1 ending"), output.toString());
    }

    @Test
    void shutdownWithNoControlPortGoesThroughTheProcessManager() throws Exception {
        File design = writeDesign("NoPort.gapp");
        // In no-port mode the launcher only registers with the process manager and then sleeps 60
        // s, so the shutdown has no control port to use.
        Process app = startJava(WORK, EngineLauncher.class.getName(), design.getPath(), "no-port");
        awaitLine(app, "registered");
        AppEngineRemoteInterface remote = new AppEngineRemoteInterface(design);

        remote.shutdownApplication();
        // The exit code is not checked. The process must end within 30 s, well before its own
        // sleep would end it, and afterwards the runtime info must be gone.
        finish(app, new StringBuilder(), 30);
        assertNull(remote.getApplicationRuntimeInfo());
    }
}
