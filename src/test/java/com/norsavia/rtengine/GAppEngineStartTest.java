/*
 * Checks how the engine program exits when started in its own JVM: with no argument or a file that
 * does not exist it exits 1 with a matching message, and with a real design it exits 1 at the
 * licence check before the application starts.
 */
package com.norsavia.rtengine;

import static com.norsavia.rtengine.EngineTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * The engine program refuses a missing or absent app file, then stops at the licence
 */
class GAppEngineStartTest {

    /**
     * Starts GAppEngine in a separate JVM in WORK and waits on it through finish with a limit of
     * 60. The captured output is the assertion message, so a wrong exit code shows what the
     * program printed. The output is returned for the caller's content checks.
     */
    private static String run(int expectedExit, String... args) throws Exception {
        StringBuilder output = new StringBuilder();
        assertEquals(expectedExit, finish(startJava(WORK, GAppEngine.class.getName(), args), output, 60), output.toString());
        return output.toString();
    }

    @Test
    void refusesMissingOrAbsentAppFileThenStopsAtLicence() throws Exception {
        assertTrue(run(1).contains("Missing Application Path Argument"));
        assertTrue(run(1, "no-such.gapp").contains("doesn't exists"));

        // A single plain bean is enough to get past the argument and file checks. With this design
        // the test expects the licence refusal to end the run before the "Starting Application"
        // message.
        File design = writeDesign("Licensed.gapp", component("com.norsavia.design.GAppBean", "Holder1", 0));
        String output = run(1, design.getPath());
        assertTrue(output.contains("License expired"), output);
        assertFalse(output.contains("Starting Application"), output);
    }
}
