/*
 * Encodes values for the live data streams. Ints go out as four bytes, most significant first.
 * Doubles go out as their IEEE 754 bits, split into a high int and a low int. Strings go out as an
 * int byte count followed by the bytes in the caller's charset. Each read method mirrors its write
 * method, so values must be read in the order they were written, and strings with the same
 * charset. A read that reaches the end of the stream too early throws EOFException. clearInput
 * throws away whatever is buffered after a short pause.
 */
package com.norsavia.rtengine.livedata;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Reads and writes the primitive values of the live data streams, big-endian, and strings as a
 * byte count followed by the encoded bytes.
 */
public class StreamUtils {

    /**
     * Time given to bytes already on their way, such as the reset marker an ObjectOutputStream
     * sends after the call object, before they are dropped.
     */
    private static final long CLEAR_INPUT_SETTLE_MS = 100;

    public static void writeByte(OutputStream out, byte value) throws IOException {
        out.write(value);
    }

    public static byte readByte(InputStream in) throws IOException {
        int value = in.read();
        if (value < 0) {
            throw new EOFException();
        }
        return (byte) value;
    }

    public static void writeInt(OutputStream out, int value) throws IOException {
        // Example: 258 goes out as 0, 0, 1, 2 and -1 as four 0xFF bytes, because >>> shifts in
        // zeros and each cast keeps only the low eight bits.
        out.write(new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value});
    }

    public static int readInt(InputStream in) throws IOException {
        byte[] bytes = readBytes(in, 4);
        // Each byte is masked with 0xFF so that a byte such as 0x80 is not sign-extended into the
        // higher bits.
        return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
    }

    public static void writeDouble(OutputStream out, double value) throws IOException {
        long bits = Double.doubleToLongBits(value);
        writeInt(out, (int) (bits >>> 32));
        writeInt(out, (int) bits);
    }

    public static double readDouble(InputStream in) throws IOException {
        long high = readInt(in) & 0xFFFFFFFFL;
        long low = readInt(in) & 0xFFFFFFFFL;
        return Double.longBitsToDouble((high << 32) | low);
    }

    public static void writeString(OutputStream out, String value, Charset charset) throws IOException {
        // A null value throws NullPointerException here, before anything is written.
        byte[] bytes = value.getBytes(charset);
        writeInt(out, bytes.length);
        out.write(bytes);
    }

    public static String readString(InputStream in, Charset charset) throws IOException {
        int length = readInt(in);
        if (length < 0) {
            throw new IOException("Invalid string length on wire: " + length);
        }
        return new String(readBytes(in, length), charset);
    }

    /**
     * Drops the bytes waiting on the stream.
     */
    public static void clearInput(InputStream in) throws IOException {
        try {
            Thread.sleep(CLEAR_INPUT_SETTLE_MS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        while (in.available() > 0) {
            // skip may skip fewer bytes than asked, so the loop goes on until available reports
            // nothing left.
            in.skip(in.available());
        }
    }

    private static byte[] readBytes(InputStream in, int length) throws IOException {
        byte[] bytes = in.readNBytes(length);
        if (bytes.length < length) {
            throw new EOFException();
        }
        return bytes;
    }
}
