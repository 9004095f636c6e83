/*
 * Loads one design once for all tests: a single component, Grid1, holding a number, number and
 * string arrays, and number and string matrices. The tests resolve names against that shared
 * design. They check the type code for each name and subscript depth, check that element writes
 * are seen through the whole array or matrix, and check that loading fails for bad files. Writes
 * made by one test stay in the shared design, but the type test reads no values.
 */
package com.norsavia.design;

import static com.norsavia.rtengine.EngineTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.norsavia.common.Data;
import com.norsavia.design.variables.ResolvedVariable;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The design file and the variable names that the engine and its clients resolve
 */
class DesignModelTest {

    private static Design design;

    @BeforeAll
    static void load() throws Exception {
        // Each variable part becomes a method call on the bean with the name and the decoded
        // value, such as addNumber("row", 1.0).
        design = Design.loadDesign(writeDesign("Model.gapp",
                component("com.norsavia.design.GAppBean", "Grid1", 0,
                        variable("addNumber", "row", "<double>1</double>"),
                        variable("addNumberArray", "levels", doubles(1, 2, 3)),
                        variable("addStringArray", "names", strings("a", "b")),
                        variable("addNumberMatrix", "values", "<array class=\"[D\">" + doubles(1, 2) + doubles(3, 4) + "</array>"),
                        variable("addStringMatrix", "texts", "<array class=\"[Ljava.lang.String;\">" + strings("x", "y") + strings("z", "w") + "</array>"))), false);
    }

    private static int type(String name) {
        return new ResolvedVariable(name, design).getVariableType();
    }

    @Test
    void eachSubscriptTakesOneDimensionOff() {
        // Going by these asserts, each subscript takes one dimension off: a number matrix is 5, a
        // number array 3 and a number 1, while a string matrix is 5's counterpart 4 and a string
        // 2. Names match regardless of case, and a subscript may be a number variable. A name,
        // type or subscript that cannot be resolved gives 0.
        assertEquals(3, type("Grid1.levels"));
        assertEquals(1, type("grid1.LEVELS[2]"));
        assertEquals(5, type("Grid1.values"));
        assertEquals(3, type("Grid1.values[0]"));
        assertEquals(1, type("Grid1.values[Grid1.row][0]"));
        assertEquals(2, type("Grid1.texts[1][1]"));
        assertEquals(4, type("Grid1.texts[0]"));
        assertEquals(2, type("Grid1.names[1]"));
        assertEquals(0, type("Grid1.row[0]"));
        assertEquals(0, type("Grid1.levels[0][0]"));
        assertEquals(0, type("Grid1.nope"));
        assertEquals(0, type("Nope.levels"));
        assertEquals(0, type("Grid1.levels[Grid1.nope]"));
    }

    @Test
    void elementsReadAndWriteTheirArrayOrMatrix() throws Exception {
        // Setting element [1][0] of the matrix must show up as element 0 of row 1.
        design.resolveNumberVariable("Grid1.values[1][0]").setNumberValue(new Data(0, 30.0, Data.GOOD));
        assertEquals(30.0, design.resolveNumberArrayVariable("Grid1.values[1]").getNumberArray()[0].getDoubleValue());

        new ResolvedVariable("Grid1.texts[0]", design).getStringArray().setStringArray(new String[] {"p", "q"});
        assertEquals("q", design.resolveStringVariable("Grid1.texts[0][1]").getStringValue());
        Data[][] texts = new ResolvedVariable("Grid1.texts", design).getStringMatrix().getStringMatrix();
        assertEquals("p", texts[0][0].getValue());

        // An array name is refused where a single number is asked for.
        assertThrows(Exception.class, () -> design.resolveNumberVariable("Grid1.levels"));
    }

    @Test
    void refusesAFileWithoutADesignOrWithAnUnknownClass() throws Exception {
        File empty = new File(WORK, "Empty.gapp");
        Files.writeString(empty.toPath(), "<java></java>");
        assertThrows(Exception.class, () -> Design.loadDesign(empty, false));

        File unknown = writeDesign("Unknown.gapp", component("com.example.Missing", "Gone1", 0));
        // The message must name the failure as an error loading the design.
        assertTrue(assertThrows(Exception.class, () -> Design.loadDesign(unknown, false)).getMessage().contains("Error loading design"));
    }
}
