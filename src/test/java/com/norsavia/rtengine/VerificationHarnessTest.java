/*
 * Runs LiveDataSubscriberClient.main twice in separate JVMs against one running engine. The two
 * runs differ only in working directory: one has the design under this path and one does not. The
 * run in "harness" must exit 0 and report all five variables updating. The run in "harness-no-app"
 * must exit 1 and report all five as failing.
 */
package com.norsavia.rtengine;

import static com.norsavia.rtengine.EngineTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.norsavia.rtengine.remote.LiveDataSubscriberClient;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * LiveDataSubscriberClient.main passes against an engine running at its app path and
 * fails where no app runs
 */
class VerificationHarnessTest {

    /**
     * The design is written at this path inside WORK/harness, so only a client run from that
     * folder has it at this relative path.
     */
    private static final String APP_PATH = "C:\\griffin\\apps\\MatrixTest.gapp";
    private static final String BEAN = "com.norsavia.design.GAppBean";

    @Test
    void passesWhenEveryVariableUpdatesAndFailsWithoutTheApp() throws Exception {
        File withApp = new File(WORK, "harness");
        // The five variables are Result, column1, the values matrix, B and the string array
        // values, one number, array, matrix, string and string array each.
        File design = writeDesign("harness/" + APP_PATH,
                component(BEAN, "Calculator2", 0, variable("addNumber", "Result", "<double>42</double>")),
                component(BEAN, "Matrix1", 0, variable("addNumberArray", "column1", doubles(1, 3)),
                        variable("addNumberMatrix", "values", "<array class=\"[D\">" + doubles(1, 2) + doubles(3, 4) + "</array>")),
                component(BEAN, "StringConstants1", 0, variable("addString", "B", "<string>b</string>")),
                component(BEAN, "StringArray1", 0, variable("addStringArray", "values", strings("s", "t"))),
                thread("Main", "PERIODIC", 100, "Calculator2", "Matrix1", "StringConstants1", "StringArray1"));
        runBehindLicence(design);

        // Both clients start before either is awaited, so they run side by side against the same
        // engine.
        Process failing = startJava(new File(WORK, "harness-no-app"), LiveDataSubscriberClient.class.getName());
        Process passing = startJava(withApp, LiveDataSubscriberClient.class.getName());

        StringBuilder passed = new StringBuilder();
        assertEquals(0, finish(passing, passed, 60), passed.toString());
        assertTrue(passed.toString().contains("PASS: All 5 variables are updating."), passed.toString());

        StringBuilder failed = new StringBuilder();
        assertEquals(1, finish(failing, failed, 60), failed.toString());
        assertTrue(failed.toString().contains("FAIL: 5 of 5 variables"), failed.toString());
    }
}
