/*
 * Implements the server side of a binary live-data protocol over a pair of streams. The
 * constructor runs the handshake: it sends ACK_DATA, then reads the client's thread subscriptions
 * into a map keyed by lowercased thread name. Each writeToStream call resolves the subscribed
 * variables again when the Design object changes, then writes a count followed by one block per
 * matching thread. It flushes and blocks until the client returns ACK_DATA, so the client sets the
 * pace. writeVariable encodes each value as a type byte plus its payload, with a type byte of 0
 * meaning no value.
 */
package com.norsavia.rtengine.remote;

import com.norsavia.common.Data;
import com.norsavia.design.Design;
import com.norsavia.design.variables.ResolvedVariable;
import com.norsavia.rtengine.livedata.StreamUtils;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.GriffinLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * The publisher for subscribed variables. On construction it reads the client's subscriptions,
 * represented by thread names with lists of subscribed variables. Each call to
 * {@link #writeToStream(Design, Collection)} then writes the current values of the variables
 * subscribed for the given threads and waits for the client's ACK.
 */
public class LiveDataPublisher {

    /**
     * Sent once by the handshake and expected back from the client after every batch.
     */
    public final static byte ACK_DATA = (byte)0xAA;

    private final static Charset UTF8 = StandardCharsets.UTF_8;

    private final InputStream inputStream;
    private final OutputStream outputStream;

    /**
     * Compared by reference, so variables are resolved again for any new Design object, even one
     * equal to the last, and are not resolved again while the same object keeps being passed.
     */
    private Design prevDesign;
    /**
     * Keys are lowercased thread names; two subscriptions that differ only in case share a key,
     * and the one read later replaces the earlier.
     */
    private HashMap<String, LiveDataSubscriptionInfo> subscriptions = new HashMap<>();

    public LiveDataPublisher(InputStream inStream, OutputStream outStream) throws IOException {
        this.inputStream = inStream;
        this.outputStream = outStream;
        // The handshake runs inside the constructor, so construction does not finish until the
        // client has sent all of its subscriptions.
        this.readSubscriptions();
    }

    /**
     * Writes the number of updates, followed by a list of updates, then waits for the client's ACK.
     * If completedThreads is null, data is delivered for all subscribed threads.
     *
     * @param design The current design
     * @param completedThreads The threads we have data for.
     *
     * @throws IOException If any IO error occurs.
     */
    public void writeToStream(Design design, Collection<String> completedThreads) throws IOException {
        if (this.prevDesign != design) {
            // The first call with a Design always resolves, because prevDesign starts out null.
            subscriptions.values().forEach(s -> s.resolveVariables(design));
            this.prevDesign = design;
        }
        Collection<String> threads = completedThreads;
        if (threads == null) {
            threads = subscriptions.keySet();
        }

        // Wire one: number of updates
        List<LiveDataSubscriptionInfo> toEmit = new ArrayList<>(threads.size());
        for (String thName : threads) {
            LiveDataSubscriptionInfo subInfo = this.subscriptions.get(thName.toLowerCase());
            if (subInfo != null) {
                toEmit.add(subInfo);
            }
        }
        StreamUtils.writeInt(this.outputStream, toEmit.size());

        // Wire two: write each thread and list of variables: data type, optional data
        for (LiveDataSubscriptionInfo subInfo : toEmit) {
            // The thread name is written in the case the client used in its subscription, not the
            // case found in the completed-threads collection.
            StreamUtils.writeString(this.outputStream, subInfo.getUpdateThread(), UTF8);
            ResolvedVariable[] resolvedVariables = subInfo.getResolvedVariables();
            // The variable count comes before the values, and each variable writes exactly one
            // type byte plus its payload, so the client can parse the block without any other
            // delimiters.
            StreamUtils.writeInt(this.outputStream, resolvedVariables.length);
            for (ResolvedVariable resVar : resolvedVariables) {
                this.writeVariable(resVar);
            }
        }
        // The flush must come before the ACK read; otherwise buffered bytes might never reach the
        // client while this side waits for its reply.
        this.outputStream.flush();

        // Wire three: mandatory ACK
        int ack = StreamUtils.readByte(this.inputStream);
        if (ack != ACK_DATA) {
            throw new IOException("Unexpected data " + ack + " received for ACK");
        }
    }

    /**
     * Type byte 0 is written for a null or invalid variable, an unhandled type, or a value that
     * could not be read. NUMBER differs: a failed read still sends the NUMBER tag, with
     * DoubleMath.BAD_VALUE as the value.
     */
    private void writeVariable(ResolvedVariable resVar) throws IOException {
        // Null/unresolved variable test:
        if (resVar == null || !resVar.isValid()) {
            StreamUtils.writeByte(this.outputStream, (byte)0);
            return;
        }

        switch(resVar.getVariableType()) {
            case ResolvedVariable.NUMBER: {
                // DOUBLE: data type id + double value
                double dblValue = DoubleMath.BAD_VALUE;
                try {
                    dblValue = resVar.getNumber().getNumberValue().getDoubleValue();
                } catch (Exception t) { logVarError(resVar, t); }
                StreamUtils.writeByte(this.outputStream, (byte) ResolvedVariable.NUMBER);
                StreamUtils.writeDouble(this.outputStream, dblValue);
                break;
            }

            case ResolvedVariable.STRING: {
                // STRING: data type id + string
                String strValue = null;
                try {
                    strValue = resVar.getString().getStringValue();
                } catch (Exception t) { logVarError(resVar, t); }
                // A null string, whether stored or caused by a failed read, is sent as no data
                // rather than as a STRING with an empty payload.
                if (strValue == null) {
                    StreamUtils.writeByte(this.outputStream, (byte)0);
                    break;
                }

                StreamUtils.writeByte(this.outputStream, (byte) ResolvedVariable.STRING);
                StreamUtils.writeString(this.outputStream, strValue, UTF8);
                break;
            }

            case ResolvedVariable.NUMBER_ARRAY: {
                // NUMBER ARRAY: data type id + array length + each element as double
                double[] dblArray = null;
                try {
                    Data[] arr = resVar.getNumberArray().getNumberArray();
                    if (arr != null) {
                        dblArray = new double[arr.length];
                        for (int i = 0; i < arr.length; i++) {
                            // Null elements become DoubleMath.BAD_VALUE so the array keeps its
                            // full length on the wire.
                            dblArray[i] = (arr[i] != null) ? arr[i].getDoubleValue() : DoubleMath.BAD_VALUE;
                        }
                    }
                } catch (Exception t) { logVarError(resVar, t); }

                if (dblArray == null) {
                    StreamUtils.writeByte(this.outputStream, (byte)0);
                    break;
                }

                StreamUtils.writeByte(this.outputStream, (byte) ResolvedVariable.NUMBER_ARRAY);
                StreamUtils.writeInt(this.outputStream, dblArray.length);
                for (int i = 0; i < dblArray.length; i++) {
                    StreamUtils.writeDouble(this.outputStream, dblArray[i]);
                }
                break;
            }

            case ResolvedVariable.STRING_ARRAY: {
                // STRING ARRAY: data type id + array length + each element as string
                String[] strArray = null;
                try {
                    strArray = resVar.getStringArray().getStringArray();
                } catch (Exception t) { logVarError(resVar, t); }

                if (strArray == null) {
                    StreamUtils.writeByte(this.outputStream, (byte)0);
                    break;
                }

                StreamUtils.writeByte(this.outputStream, (byte) ResolvedVariable.STRING_ARRAY);
                StreamUtils.writeInt(this.outputStream, strArray.length);
                for (int i = 0; i < strArray.length; i++) {
                    // Null elements are sent as empty strings, so the number of strings always
                    // equals the length written.
                    StreamUtils.writeString(this.outputStream, (strArray[i] == null) ? "" : strArray[i], UTF8);
                }
                break;
            }

            case ResolvedVariable.NUMBER_MATRIX: {
                // NUMBER MATRIX: data type id + outer length + (if non-empty) inner length + each element as double
                double[][] dblMatrix = null;
                try {
                    Data[][] mat = resVar.getNumberMatrix().getNumberMatrix();
                    if (mat != null) {
                        int cols = mat.length;
                        // The first row's length sets the width of every row. For example,
                        // {{1,2,3},{4},null} gives three rows of width 3: the second becomes 4,
                        // BAD_VALUE, BAD_VALUE and the third is all BAD_VALUE. A row longer than
                        // the first is cut, and a null first row gives width 0.
                        int rows = (cols > 0 && mat[0] != null) ? mat[0].length : 0;
                        dblMatrix = new double[cols][rows];
                        for (int i = 0; i < cols; i++) {
                            // Bound the inner loop by the first row's length so a short or ragged row is never
                            // overrun; missing cells are padded with the bad value to keep the matrix rectangular.
                            int rowLen = (mat[i] != null) ? Math.min(mat[i].length, rows) : 0;
                            for (int j = 0; j < rowLen; j++) {
                                dblMatrix[i][j] = (mat[i][j] != null) ? mat[i][j].getDoubleValue() : DoubleMath.BAD_VALUE;
                            }
                            for (int j = rowLen; j < rows; j++) {
                                dblMatrix[i][j] = DoubleMath.BAD_VALUE;
                            }
                        }
                    }
                } catch (Exception t) { logVarError(resVar, t); }

                if (dblMatrix == null) {
                    StreamUtils.writeByte(this.outputStream, (byte)0);
                    break;
                }

                StreamUtils.writeByte(this.outputStream, (byte) ResolvedVariable.NUMBER_MATRIX);
                StreamUtils.writeInt(this.outputStream, dblMatrix.length);
                // The inner length is written only when there is at least one row, so an empty
                // matrix is just the tag followed by 0.
                if (dblMatrix.length > 0) {
                    int rows = dblMatrix[0].length;
                    StreamUtils.writeInt(this.outputStream, rows);
                    for (int i = 0; i < dblMatrix.length; i++) {
                        for (int j = 0; j < rows; j++) {
                            StreamUtils.writeDouble(this.outputStream, dblMatrix[i][j]);
                        }
                    }
                }
                break;
            }

            case ResolvedVariable.STRING_MATRIX: {
                // STRING MATRIX: data type id + outer length + (if non-empty) inner length + each element as string
                String[][] strMatrix = null;
                try {
                    Data[][] mat = resVar.getStringMatrix().getStringMatrix();
                    if (mat != null) {
                        int cols = mat.length;
                        int rows = (cols > 0 && mat[0] != null) ? mat[0].length : 0;
                        strMatrix = new String[cols][rows];
                        for (int i = 0; i < cols; i++) {
                            // Same bounds guard as the numeric matrix; missing cells are padded with empty strings.
                            int rowLen = (mat[i] != null) ? Math.min(mat[i].length, rows) : 0;
                            for (int j = 0; j < rowLen; j++) {
                                Object val = (mat[i][j] != null) ? mat[i][j].getValue() : null;
                                // Cells whose value is not a String, null cells included, are sent
                                // as empty strings.
                                strMatrix[i][j] = (val instanceof String) ? (String) val : "";
                            }
                            for (int j = rowLen; j < rows; j++) {
                                strMatrix[i][j] = "";
                            }
                        }
                    }
                } catch (Exception t) { logVarError(resVar, t); }

                if (strMatrix == null) {
                    StreamUtils.writeByte(this.outputStream, (byte) 0);
                    break;
                }

                StreamUtils.writeByte(this.outputStream, (byte) ResolvedVariable.STRING_MATRIX);
                StreamUtils.writeInt(this.outputStream, strMatrix.length);
                if (strMatrix.length > 0) {
                    int rows = strMatrix[0].length;
                    StreamUtils.writeInt(this.outputStream, rows);
                    for (int i = 0; i < strMatrix.length; i++) {
                        for (int j = 0; j < rows; j++) {
                            StreamUtils.writeString(this.outputStream, (strMatrix[i][j] == null) ? "" : strMatrix[i][j], UTF8);
                        }
                    }
                }
                break;
            }

            // Other data types are written as "no data"
            default: {
                StreamUtils.writeByte(this.outputStream, (byte)0);
            }
        }
    }

    /**
     * Logs a failure to extract a variable's value; the caller writes a placeholder value instead.
     */
    private static void logVarError(ResolvedVariable v, Throwable ex) {
        GriffinLogger.warn("LiveDataPublisher conversion failed for " + (v != null ? v.getVariableName() : "<null>"), ex);
    }

    /** Sends the initial ACK, then reads the client's subscriptions. */
    private void readSubscriptions() throws IOException {
        // Sending ACK_DATA first tells the client the server is ready for its subscriptions; the
        // flush puts it on the wire before this side blocks reading the count.
        StreamUtils.writeByte(this.outputStream, ACK_DATA);
        this.outputStream.flush();

        // Replaces the map, so only the subscriptions read in this handshake are in effect.
        this.subscriptions = new HashMap<>();
        int numSubscriptions = StreamUtils.readInt(this.inputStream);
        // Reject subscription counts outside the accepted range
        if (numSubscriptions < 0 || numSubscriptions > MAX_SUBSCRIPTIONS) {
            throw new IOException("Invalid subscription count on wire: " + numSubscriptions);
        }
        for (int i = 0; i < numSubscriptions; i++) {
            LiveDataSubscriptionInfo sub = this.readSubscriptionInfo();
            this.subscriptions.put(sub.getUpdateThread().toLowerCase(), sub);
        }
    }

    private LiveDataSubscriptionInfo readSubscriptionInfo() throws IOException {
        String updateThread = StreamUtils.readString(this.inputStream, UTF8);
        int numVars = StreamUtils.readInt(this.inputStream);
        // Reject per-thread variable counts outside the accepted range
        if (numVars < 0 || numVars > MAX_VARIABLES_PER_SUBSCRIPTION) {
            throw new IOException("Invalid variable count on wire for thread '" + updateThread + "': " + numVars);
        }
        String[] vars = new String[numVars];
        for (int i = 0; i < numVars; i++) {
            vars[i] = StreamUtils.readString(this.inputStream, UTF8);
        }

        // Variable names are stored unresolved here; writeToStream resolves them against the
        // design on its first call.
        return new LiveDataSubscriptionInfo(updateThread, vars);
    }

    /** Hard ceiling on the number of thread subscriptions accepted from the wire. */
    private static final int MAX_SUBSCRIPTIONS = 100_000;
    /** Hard ceiling on the number of variables per subscription accepted from the wire. */
    private static final int MAX_VARIABLES_PER_SUBSCRIPTION = 1_000_000;
}
