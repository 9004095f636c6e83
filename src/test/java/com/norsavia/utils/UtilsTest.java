/*
 * Checks the utilities the engine uses. Array subscripts are split from a variable name, and
 * doubles and objects are formatted as text. A BlockingSet takes all waiting names with a timeout,
 * numbered log files rotate, and Java sources compile together at runtime.
 */
package com.norsavia.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.norsavia.utils.collections.BlockingSet;
import com.norsavia.utils.dyncompiler.DynamicCompiler;
import com.norsavia.utils.file.RotateFiles;
import com.norsavia.utils.text.TextUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules of the utilities the engine rests on
 */
class UtilsTest {

    @Test
    void subscriptsAreTheTopLevelBrackets() {
        // Subscripts come back in order, whether numbers or names.
        assertArrayEquals(new String[] {"1", "c"}, TextUtils.GetArraySubscripts("a.b[1][c]"));
        // Only the outer brackets split: a nested subscript stays whole inside the outer one.
        assertArrayEquals(new String[] {"Comp.idx[0]"}, TextUtils.GetArraySubscripts("Comp.arr[Comp.idx[0]]"));
        // A name without brackets gives an empty array, not null.
        assertEquals(0, TextUtils.GetArraySubscripts("Comp.arr").length);
        assertEquals("2.5", TextUtils.FormatDouble(2.5));
        // An object array is formatted as a bracketed list, with NaN written out.
        assertEquals("[1.0, NaN]", TextUtils.FormatObject(new Double[] {1.0, Double.NaN}));
    }

    @Test
    void timedClearSetTellsWhetherAnythingCame() throws Exception {
        BlockingSet<String> set = new BlockingSet<>();
        List<String> taken = new ArrayList<>();
        // Nothing was added, so clearSet waits its 100 and returns false.
        assertFalse(set.clearSet(taken, 100));

        // The duplicate "Main" is held once and insertion order is kept. clearSet moves both names
        // into taken and empties the set, so the next call finds nothing.
        set.add("Main");
        set.addAll(List.of("Main", "Events"));
        assertTrue(set.clearSet(taken, 100));
        assertEquals(List.of("Main", "Events"), taken);
        assertFalse(set.clearSet(taken, 10));
    }

    @Test
    void rotationShiftsEachFileUpAndDropsTheLast(@TempDir File dir) throws Exception {
        File log = new File(dir, "UIUpdates.txt");
        for (String name : new String[] {"UIUpdates.txt", "UIUpdates.txt.1", "UIUpdates.txt.3"}) {
            Files.writeString(new File(dir, name).toPath(), name);
        }

        // Each file moves up by one: the base file goes to .1 and .1 goes to .2. With 3 as the top
        // index, nothing moves past it, so no .4 appears.
        RotateFiles.rotateFile(log, 1, 3);
        assertFalse(log.exists());
        assertEquals("UIUpdates.txt", Files.readString(new File(dir, "UIUpdates.txt.1").toPath()));
        assertEquals("UIUpdates.txt.1", Files.readString(new File(dir, "UIUpdates.txt.2").toPath()));
        assertFalse(new File(dir, "UIUpdates.txt.4").exists());
    }

    @Test
    void precompileCompilesTogetherOrFails() throws Exception {
        // Pump refers to Valve, so both must compile in one call. The result counts the compiled
        // classes.
        assertEquals(2, DynamicCompiler.precompile(Map.of(
                "plant.Pump", "package plant; public class Pump { Valve valve = new Valve(); }",
                "plant.Valve", "package plant; public class Valve { }")));
        // The type Missing does not exist, so compiling fails with an exception.
        assertThrows(Exception.class, () -> DynamicCompiler.precompile(Map.of("plant.Broken", "package plant; public class Broken { Missing m; }")));
    }
}
