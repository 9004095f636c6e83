/*
 * Serves one remote connection on its own thread: run reads a single AppCall through a filtered
 * ObjectInputStream, drops it unless its app path matches the engine's, and dispatches on the call
 * type. One-shot calls (status, shutdown, reload, variable updates, function calls) answer with
 * one serialized AppCallResponse. The three streaming calls instead loop, writing batches and
 * waiting for the client's acknowledgement, until stop() is called or the connection fails. Other
 * threads feed those loops through threadsCompleted, which adds names to a shared BlockingSet that
 * each loop pass hands over into a local set. The finally in run sets closed on every exit path,
 * so isClosed reports when the handler has finished.
 */
package com.norsavia.rtengine.remote;

import com.norsavia.design.runtime.ThreadExecutionPath;
import com.norsavia.rtengine.GAppEngine;
import com.norsavia.rtengine.GAppEngineControlThread;
import com.norsavia.rtengine.livedata.AppLiveData;
import com.norsavia.rtengine.livedata.StreamUtils;
import com.norsavia.utils.collections.BlockingSet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.Logger;

public class ClientHandler implements Runnable {

    /**
     * Used only by the subscription stream as the wait for completed threads before an empty
     * heartbeat batch is sent, which is 15 seconds.
     */
    private static final long HEARTBEAT_INTERVAL_MS = 15000L;
    // A call reads only the engine's own classes and the plain Java values they carry
    private static final ObjectInputFilter CALL_FILTER = ObjectInputFilter.Config.createFilter("com.norsavia.**;java.lang.*;java.util.*;!*");

    GAppEngineControlThread controlThread;
    GAppEngine engine;
    Logger logger;
    Socket clientSocket;
    Thread thread;
    /**
     * The streaming loops read this only at the top of each pass, so a loop that is writing a
     * batch or waiting for an acknowledgement ends only after that step returns.
     */
    volatile boolean stop = false;

    public ClientHandler(GAppEngine engine, GAppEngineControlThread controlThread, Socket clientSocket, Logger logger){
        this.engine = engine;
        this.controlThread = controlThread;
        this.clientSocket = clientSocket;
        this.logger = logger;
    }

    /**
     * Resets stop and runs this handler on a new thread each time it is called.
     */
    public void start(){
        stop = false;
        thread = new Thread(this);
        thread.start();
    }

    public void stop(){
        stop = true;
    }

    /**
     * Shared between callers of threadsCompleted and the streaming loop on this handler's thread;
     * names added between two passes go out in the next batch.
     */
    BlockingSet<String> completedThreadsSet = new BlockingSet<>();

    /**
     * A failure while storing the names is logged and not passed back to the caller.
     */
    public void threadsCompleted(Collection<String> threadNames){
        try {
            this.completedThreadsSet.addAll(threadNames);
        } catch (Exception ex) {
            logger.error("Error storing thread name in update list. ", ex);
        }
    }

    /**
     * Set only in run's finally, so it becomes true after the served call has returned or failed,
     * whichever call type it was.
     */
    volatile boolean closed = false;
    public boolean isClosed(){
        return this.closed;
    }

    @Override
    public void run() {
        try {
            try (ObjectInputStream reader = new ObjectInputStream(clientSocket.getInputStream())) {
                reader.setObjectInputFilter(CALL_FILTER);
                // Exactly one call is read per connection; the streaming cases keep the connection
                // until their loop ends. A null object fails on the next line and a non-AppCall
                // object fails on the cast, and both end in the generic catch below.
                AppCall call = (AppCall) reader.readObject();
                // The app path is compared ignoring case; a call meant for another app gets no
                // response, only a closed socket.
                if (!call.getAppPath().equalsIgnoreCase(engine.getAppPath())) {
                    clientSocket.close();
                    return;
                }
                switch (call.getCallType()) {
                    case AppCall.CHECK_STATUS_CALL: {
                        processCheckStatusCall();
                        break;
                    }
                    case AppCall.SHUTDOWN_CALL: {
                        processShutdownCall();
                        break;
                    }
                    case AppCall.RELOAD_DESIGN_CALL: {
                        processReloadDesignCall();
                        break;
                    }
                    case AppCall.SUBSCRIBE_LIVE_DATA_CALL: {
                        processSubscribeToLiveData();
                        break;
                    }
                    case AppCall.STREAM_LIVE_DATA_CALL: {
                        processStreamLiveDataCall();
                        break;
                    }
                    case AppCall.STREAM_EXEC_PATH_CALL: {
                        processStreamExecPathCall();
                        break;
                    }
                    case AppCall.UPDATE_VARIABLE_VALUES: {
                        processUpdateVariableValuesCall(call);
                        break;
                    }
                    case AppCall.REMOTE_FUNCTION_CALL: {
                        processRemoteFunctionCall(call);
                        break;
                    }
                    default: {
                        // Unknown call type
                        ObjectOutputStream writer = new ObjectOutputStream(clientSocket.getOutputStream());
                        writer.writeObject(new AppCallResponse("Unknown request"));
                        writer.flush();
                        writer.close();
                    }
                }
            }

            clientSocket.close();

        } catch (SocketException sex) {
            try {
                clientSocket.close();
            } catch (IOException ex) {
                // do nothing
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            try {
                clientSocket.close();
                this.clientSocket = null;
            } catch (IOException ex2) {
                logger.error(ex2.getMessage(), ex2);
            }
        } finally {
            // Mark this handler as finished
            this.closed = true;
        }
    }

    /**
     * The confirmation is written and its stream closed before engine.shutdown runs, so the client
     * gets its answer before the engine stops.
     */
    private void processShutdownCall() throws IOException {
        try (ObjectOutputStream writer = new ObjectOutputStream(clientSocket.getOutputStream())) {
            writer.writeObject(new AppCallResponse(true));
            writer.flush();
        }
        engine.shutdown();
        clientSocket.close();
    }

    private void processCheckStatusCall() throws IOException {
        try (ObjectOutputStream writer = new ObjectOutputStream(clientSocket.getOutputStream())) {
            writer.writeObject(new AppCallResponse(true));
            writer.flush();
        }
    }

    /**
     * A reload failure goes back to the client as response text with the exception message
     * appended, and the connection ends normally.
     */
    private void processReloadDesignCall() throws IOException {
        try (ObjectOutputStream writer = new ObjectOutputStream(clientSocket.getOutputStream())) {
            try {
                engine.reloadDesign();
                writer.writeObject(new AppCallResponse(true));
            } catch (Exception ex) {
                logger.error("Error refreshing application", ex);
                writer.writeObject(new AppCallResponse("Failed refreshing application. " + ex.getMessage()));
            }
            writer.flush();
        }
    }

    /**
     * Writes one AppLiveData batch per pass, each given the thread names collected through
     * threadsCompleted since the previous pass.
     */
    private void processStreamLiveDataCall() throws IOException, InterruptedException {

        OutputStream out = new BufferedOutputStream(clientSocket.getOutputStream());
        InputStream in = new BufferedInputStream(clientSocket.getInputStream());
        try {
            // Create an instance of AppLiveData and write data to the stream
            AppLiveData data = new AppLiveData(engine, in, out);

            HashSet<String> threadNames = new HashSet<>();
            // Input already queued on the connection is discarded before batches start, so later
            // reads begin with the client's replies.
            StreamUtils.clearInput(in);
            while (!stop) {
                completedThreadsSet.clearSet(threadNames);
                data.writeToStream(threadNames);
                threadNames.clear();
            }
        } finally {
            try {
                // Closing out closes the socket's output stream and with it the socket; a failure
                // here is ignored so that the loop's own exception, if any, is the one that
                // reaches run.
                out.close();
            } catch (IOException ex) {
                // do nothing
            }
        }
    }

    private void processSubscribeToLiveData() throws IOException, InterruptedException {

        OutputStream out = new BufferedOutputStream(clientSocket.getOutputStream());
        InputStream in = new BufferedInputStream(clientSocket.getInputStream());
        try {
            Set<String> threadNames = new HashSet<>();
            StreamUtils.clearInput(in);
            // The LiveDataPublisher constructor performs the handshake and reads the client's
            // subscriptions. The first batch below passes null, which sends every subscribed
            // thread.
            LiveDataPublisher publisher = new LiveDataPublisher(in, out);

            // First push an initialization message which includes all the subscriptions
            publisher.writeToStream(engine.getDesign(), null);

            // Next, loop subsequent calls, providing only those thread names that have completed since -- OR --
            // if HEARTBEAT_INTERVAL_MS elapses without completions, an empty update is pushed as a heartbeat
            while (!stop) {
                boolean haveData = completedThreadsSet.clearSet(threadNames, HEARTBEAT_INTERVAL_MS);
                // haveData false means the wait ended without completions.
                if (!haveData) {
                    // Any names left in threadNames are dropped so the heartbeat carries an empty
                    // collection, which the publisher writes as a count of 0 and still waits for
                    // the ACK. Passing null here would instead resend every subscription.
                    threadNames.clear();
                }
                // The design is fetched on every pass, so after a reload the publisher receives a
                // different Design object and resolves its variables again.
                publisher.writeToStream(engine.getDesign(), threadNames);
                threadNames.clear();
            }
        } finally {
            try {
                out.close();
            } catch (IOException ex) {
                // do nothing
            }
        }
    }

    /**
     * Text protocol, one item per line: for each recent path it sends the thread name, "{", one
     * connection per line and "}", then END_OF_BATCH. The client must answer each batch with an
     * ACK line before the next batch is built.
     */
    private void processStreamExecPathCall() throws IOException, InterruptedException {
        OutputStream out = clientSocket.getOutputStream();
        InputStream in = clientSocket.getInputStream();
        StreamUtils.clearInput(in); // clear any queued-up input data
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));

        // Starting at the epoch makes the first batch include every path the engine holds.
        Date lastReadTime = new Date(0);
        HashSet<String> threadNames = new HashSet<>();

        // Notify the engine that an execution path client has connected
        engine.executionPathClientConnected();
        try {
            while (!stop) {
                completedThreadsSet.clearSet(threadNames);
                // Taken before the paths are scanned, so a path executed during the scan has a
                // time at or after readTime and is sent again in the next batch.
                Date readTime = new Date();
                for (ThreadExecutionPath path : engine.getExecutionPaths()) {
                    // Only send paths executed since the last read. Note, this may lead to duplicate entries in
                    // the client, but nothing is missed
                    if (!path.getExectionTime().before(lastReadTime)) {
                        writer.write(path.getThreadName());
                        writer.newLine();
                        writer.write("{");
                        writer.newLine();
                        for (String connection : path.getExecutionPath()) {
                            writer.write(connection);
                            writer.newLine();
                        }
                        writer.write("}");
                        writer.newLine();
                    }
                }
                // Signal end of this batch
                writer.write(AppEngineRemoteInterface.END_OF_BATCH);
                writer.newLine();

                // Flush data to the client
                writer.flush();

                // Wait for the client to acknowledge receiving the batch
                String ack = reader.readLine();
                // A closed stream (null) or any other line ends the stream with an IOException,
                // which run logs.
                if (ack == null || !ack.equals(AppEngineRemoteInterface.ACK)) {
                    throw new IOException("Unknown response received for ACK");
                }
                // Advanced only after the acknowledgement, so the next batch covers everything
                // from the start of this one.
                lastReadTime = readTime;

                // Clear out the thread names for next set of results
                threadNames.clear();
            }
        } finally {
            // Notify the engine that the client has disconnected
            engine.executionPathClientDisconnected();
        }
    }

    /**
     * The three parallel arrays are walked by the length of variableNames, so variableTypes and
     * variableValues need at least that many entries. If any update throws, the earlier updates
     * stay applied and the client gets a failure response with the exception message.
     */
    private void processUpdateVariableValuesCall(AppCall call) throws IOException {
        UpdateVariableValuesAppCall updateCall = (UpdateVariableValuesAppCall)call;
        try (ObjectOutputStream writer = new ObjectOutputStream(clientSocket.getOutputStream())) {
            try {
                for (int i = 0; i < updateCall.variableNames.length; i++){
                    engine.remoteVariableUpdates(updateCall.variableNames[i], updateCall.variableTypes[i], updateCall.variableValues[i]);
                }
                writer.writeObject(new AppCallResponse(true));
            } catch (Exception ex) {
                logger.error("Error updating variable values", ex);
                writer.writeObject(new AppCallResponse("Failed updating variable values. " + ex.getMessage()));
            }
            writer.flush();
        }
    }

    private void processRemoteFunctionCall(AppCall call) throws IOException {
        RemoteFunctionCall funcCall = (RemoteFunctionCall)call;
        try (ObjectOutputStream writer = new ObjectOutputStream(clientSocket.getOutputStream())) {
            try {
                // The engine's return value travels back as response data, so it goes through the
                // same object serialization as the response itself.
                Object retval = engine.remoteFunctionCall(funcCall.getBeanName(), funcCall.getFunctionName(), funcCall.getFunctionArguments());
                AppCallResponse response = new AppCallResponse(true);
                response.setResponseData(retval);
                writer.writeObject(response);
            } catch (Exception ex) {
                logger.error("Error performing remote function call", ex);
                writer.writeObject(new AppCallResponse("Failed making function call: " + ex.getMessage()));
            }
            writer.flush();
        }
    }
}
