/*
 * Starts one engine from the command line for tests that need a separate process. It prints a
 * marker line once it is ready, so the parent can wait for it with awaitLine.
 */
package com.norsavia.rtengine;

import com.norsavia.design.GAppThread;
import com.norsavia.design.runtime.AppRuntimeInfo;
import com.norsavia.processmanager.client.ProcessManagerCalls;

import java.io.File;

/**
 * Runs an engine behind the licence check in a JVM of its own: args are the design file and a
 * mode, "run", "end-threads" (each event thread gets one event, then the exit event) or
 * "no-port" (only registers with the process manager, publishing no control port)
 */
public class EngineLauncher {

    public static void main(String[] args) throws Exception {
        File designFile = new File(args[0]).getAbsoluteFile();
        if (args[1].equals("no-port")) {
            // Registers runtime info with -1 for both ports, then stays alive 60 s so the parent
            // has a running process to shut down.
            ProcessManagerCalls.setApplicationData("Griffin Application", designFile.getAbsolutePath(), new AppRuntimeInfo(-1, -1).toBytes());
            System.out.println("registered");
            Thread.sleep(60000);
            return;
        }

        GAppEngine engine = EngineTestSupport.startBehindLicence(designFile);
        // startBehindLicence only prepares the engine; startEngine is what runs its threads.
        engine.startEngine();
        System.out.println("started");

        if (args[1].equals("end-threads")) {
            for (GAppThread thread : engine.getDesign().getGAppThreads()) {
                thread.newEvent("tick");
                thread.newEvent(GAppThread.EXIT_EVENT);
            }
        }
    }
}
