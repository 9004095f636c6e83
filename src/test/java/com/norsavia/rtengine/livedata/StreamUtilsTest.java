/*
 * Checks that StringArrayValue writes and reads itself, and how StreamUtils reads bytes, ints,
 * doubles and strings. It also checks that a stream ending early raises EOFException instead of
 * giving a default value.
 */
package com.norsavia.rtengine.livedata;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * StringArrayValue and the wire rules the streams rest on
 */
class StreamUtilsTest {

    @Test
    void stringArrayValueWritesAndReadsItself() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A non-ASCII character and an empty string must both survive the round trip in UTF-8.
        new StringArrayValue("Tank.names", new String[] {"north", "süd", ""}).toStream(out, StandardCharsets.UTF_8);

        StringArrayValue read = new StringArrayValue();
        read.fromStream(new ByteArrayInputStream(out.toByteArray()), StandardCharsets.UTF_8);
        assertEquals("Tank.names", read.getName());
        assertArrayEquals(new String[] {"north", "süd", ""}, read.getValues());
    }

    @Test
    void readsSignedBytesAndFailsAtTheEndOfTheStream() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 0xAA is negative as a byte, so reading it back checks that the value comes back as that
        // signed byte.
        StreamUtils.writeByte(out, (byte) 0xAA);
        StreamUtils.writeInt(out, -2);
        StreamUtils.writeDouble(out, -99999.0);
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());

        assertEquals((byte) 0xAA, StreamUtils.readByte(in));
        assertEquals(-2, StreamUtils.readInt(in));
        assertEquals(-99999.0, StreamUtils.readDouble(in));
        // All bytes have been read by now, so a further readByte must throw instead of returning
        // -1.
        assertThrows(EOFException.class, () -> StreamUtils.readByte(in));
        // An int needs four bytes and only three are there.
        assertThrows(EOFException.class, () -> StreamUtils.readInt(new ByteArrayInputStream(new byte[3])));
        // The length prefix says 5, but only one byte follows, so reading the string must fail.
        assertThrows(EOFException.class, () -> StreamUtils.readString(new ByteArrayInputStream(new byte[] {0, 0, 0, 5, 'a'}), StandardCharsets.UTF_8));
    }
}
