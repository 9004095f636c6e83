/*
 * Carries an application's data and log port numbers and encodes them as eight bytes for exchange.
 */
package com.norsavia.design.runtime;

import java.nio.ByteBuffer;

/**
 * The ports a running application serves, as published through the process manager.
 */
public class AppRuntimeInfo {

    private final int dataSocket;
    private final int logSocket;

    public AppRuntimeInfo(int dataPort, int logPort) {
        this.dataSocket = dataPort;
        this.logSocket = logPort;
    }

    public AppRuntimeInfo(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        // Reads two big-endian ints, data port first, in the same order toBytes writes them; fewer
        // than eight bytes throws BufferUnderflowException, and extra bytes are ignored.
        this.dataSocket = buffer.getInt();
        this.logSocket = buffer.getInt();
    }

    public byte[] toBytes() {
        return ByteBuffer.allocate(8).putInt(dataSocket).putInt(logSocket).array();
    }

    public int getDataSocket() {
        return dataSocket;
    }

    public int getLogSocket() {
        return logSocket;
    }
}
