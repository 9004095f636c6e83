package com.norsavia.rtengine.remote;

import com.norsavia.design.runtime.AppRuntimeInfo;
import com.norsavia.design.runtime.IAppExecutionPathListener;
import com.norsavia.design.runtime.IAppRealtimeDataListener;
import com.norsavia.design.runtime.IAppRemoteInterface;
import com.norsavia.design.runtime.ThreadExecutionPath;
import com.norsavia.design.variables.ResolvedVariable;
import com.norsavia.processmanager.client.ProcessManagerCalls;
import com.norsavia.processmanager.client.ProcessManagerInterface;
import com.norsavia.rtengine.livedata.AppLiveData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Remote interface to a running application.
 */
public class AppEngineRemoteInterface implements IAppRemoteInterface, Closeable {

    /**
     * Localhost address
     */
    public static final String APP_SERVER_HOST = "127.0.0.1";

    /**
     * Markers used on the execution path stream
     */
    public static final String END_OF_BATCH = "END_OF_BATCH";
    /**
     * Written back as its own line after each END_OF_BATCH line is read in fetchExecPath.
     */
    public static final String ACK = "ACK";

    /**
     * General values for success and failure for responses
     */
    public static final String SUCCESS = "SUCCESS";
    public static final String FAILURE = "FAILURE";

    /**
     * Constructor that creates remote interface
     * @param appPath The path of the application
     */
    public AppEngineRemoteInterface(File appPath) {
        // Process-manager client used to look up runtime data for appPath and, as a fallback, to
        // shut the application down.
        appInterface = new ProcessManagerInterface("Griffin Application");
        this.appPath = appPath;
    }

    /**
     * Returns the APP path for the application running
     * @return The APP path file object
     */
    public File getAppPath() {
        return appPath;
    }

    /**
     * Returns, if available (application is running), the application data socket.
     * @return  The port for the application data socket
     */
    private int getApplicationSocketPort() {
        // Asks the process manager for the runtime data of appPath and parses it. It returns -1
        // for no data or any failure, and callers treat any value at or below 0 as not running.
        try {
            byte[] data = appInterface.getApplicationData(appPath);
            if (data == null) {
                return -1;
            }
            AppRuntimeInfo socketInfo = new AppRuntimeInfo(data);
            return socketInfo.getDataSocket();
        } catch (Exception ex) {
            // Ignore and just log the error message
            System.err.println(ex.getMessage());
            ex.printStackTrace(System.err);
        }
        return -1;
    }
    
    /**
     * Returns, if available (application is running), the application log socket.
     * @return  The port for the application log socket
     */
    public int getApplicationLogSocketPort() {
        // Same lookup as getApplicationSocketPort but returns the log socket; errors are printed
        // and reported as -1.
        try {
            byte[] data = appInterface.getApplicationData(appPath);
            if (data == null) {
                return -1;
            }
            AppRuntimeInfo socketInfo = new AppRuntimeInfo(data);
            return socketInfo.getLogSocket();
        } catch (Exception ex) {
            // Ignore and just log the error message
            System.err.println(ex.getMessage());
            ex.printStackTrace(System.err);
        }
        return -1;
    }

    /**
     * Returns, if available (application is running), the application runtime info.
     * @return  The aplication runtime info object for the application or null if the
     * app is not running.
     */
    public AppRuntimeInfo getApplicationRuntimeInfo() {
        // Returns null both when the process manager has no data and when the lookup or parsing
        // throws, so callers can't tell the two apart.
        try {
            byte[] data = appInterface.getApplicationData(appPath);
            if (data == null) {
                return null;
            }
            return new AppRuntimeInfo(data);
        } catch (Exception ex) {
            // Ignore and just log the error message
            System.err.println(ex.getMessage());
            ex.printStackTrace(System.err);
        }
        return null;
    }

    /**
     * Shuts down the application.
     * The shutdown call is sent as an {@link AppCall#SHUTDOWN_CALL} call to the application.
     * If no data socket is available, the process manager interface is asked to shut it down;
     * if the call fails, a {@link ProcessManagerCalls} stop request is sent.
     * @throws  Exception 
     */
    public void shutdownApplication() throws Exception {
        // Without a port, the shutdown goes straight through the process manager. With one,
        // SHUTDOWN_CALL is sent, and any failure on that socket, including an unsuccessful reply,
        // falls back to a stop request.
        int port = getApplicationSocketPort();
        if (port <= 0) {
            // Just try and shutdown the app through the process manager interface
            appInterface.shutdownApplication(appPath);
            return;
        }
        try {
            AppCallResponse response;
            try (
                    Socket clientSocket = new Socket(APP_SERVER_HOST, port);) {

                ObjectOutputStream writer = new ObjectOutputStream(clientSocket.getOutputStream());
                writer.writeObject(new AppCall(appPath.getAbsolutePath(), AppCall.SHUTDOWN_CALL));
                // The flush pushes the serialized call out before this thread blocks waiting for
                // the reply.
                writer.flush();

                // The input object stream is created only after the call is sent, because
                // ObjectInputStream's constructor blocks until it reads the peer's stream header.
                ObjectInputStream reader = new ObjectInputStream(clientSocket.getInputStream());
                response = (AppCallResponse) reader.readObject();
                reader.close();
                writer.close();
            }

            // Throwing here lands in the catch below, so a refused shutdown still ends in a
            // process-manager stop request.
            if (!response.isSuccess()) {
                throw new Exception("Shutdown request failed: " + response.getErrorMessage());
            }
        } catch (Exception ex) {
            // Issue a STOP_APP request to the ProcessManager as a fallback to shutdown the application
            ProcessManagerCalls.stopApplication("Griffin Application", appPath.getAbsolutePath());
        }
    }

    /**
     * Reloads the design of the running application.
     * This call is made by sending a RELOAD_DESIGN_CALL to the application.
     * @throws  Exception
     */
    public void refreshApplication() throws Exception {

        // Unlike shutdown there is no fallback: no port means an exception, and socket or stream
        // errors propagate to the caller.
        int port = getApplicationSocketPort();
        if (port <= 0) {
            throw new Exception("Application not running");
        }
        AppCallResponse response;
        try (
                Socket clientSocket = new Socket(APP_SERVER_HOST, port);
                ObjectOutputStream writer = new ObjectOutputStream(clientSocket.getOutputStream())) {
            writer.writeObject(new AppCall(appPath.getAbsolutePath(), AppCall.RELOAD_DESIGN_CALL));
            writer.flush();

            // The reader is opened after the flush for the same header reason; a reply that is not
            // an AppCallResponse throws ClassCastException.
            try (ObjectInputStream reader = new ObjectInputStream(clientSocket.getInputStream())) {
                response = (AppCallResponse) reader.readObject();
            }
        }
        if (!response.isSuccess()) {
            throw new Exception("Refresh application failed :" + response.getErrorMessage());
        }
    }

    /**
     * Updates the values of double type variables in a running application.
     * @param varNames  The names of the variables to update
     * @param varValues The values associated with the variables to set
     * @throws Exception
     */
    public void updateApplicationVariables(String[] varNames, double[] varValues) throws Exception {

        int port = getApplicationSocketPort();
        if (port <= 0) {
            throw new Exception("Application not running");
        }
        AppCallResponse response;
        try (
                Socket clientSocket = new Socket(APP_SERVER_HOST, port);
                ObjectOutputStream writer = new ObjectOutputStream(clientSocket.getOutputStream())) {
            // The type and value arrays are built in parallel, one entry per value: each double is
            // boxed into a Double and tagged NUMBER, while varNames is passed as given.
            byte[] varTypes = new byte[varValues.length];
            Double[] dblValues = new Double[varValues.length];
            for (int i = 0; i < varTypes.length; i++) {
                varTypes[i] = ResolvedVariable.NUMBER; // since we are calling the double primitive method
                dblValues[i] = varValues[i];
            }
            writer.writeObject(new UpdateVariableValuesAppCall(appPath.getAbsolutePath(), varNames, varTypes, dblValues));
            writer.flush();

            try (ObjectInputStream reader = new ObjectInputStream(clientSocket.getInputStream())) {
                response = (AppCallResponse) reader.readObject();
            }
        }
        if (!response.isSuccess()) {
            throw new Exception("Error updating variable values :" + response.getErrorMessage());
        }
    }

    /**
     * Updates the values of string type variables in a running application.
     * @param varNames  The names of the variables to update
     * @param varValues The values associated with the variables to set
     * @throws Exception
     */
    public void updateApplicationStringVariables(String[] varNames, String[] varValues) throws Exception {

        int port = getApplicationSocketPort();
        if (port <= 0) {
            throw new Exception("Application not running");
        }
        AppCallResponse response;
        try (
                Socket clientSocket = new Socket(APP_SERVER_HOST, port);
                ObjectOutputStream writer = new ObjectOutputStream(clientSocket.getOutputStream())) {
            // Every entry gets the STRING tag and the string array is sent unchanged, so names and
            // values pair up by index.
            byte[] varTypes = new byte[varValues.length];
            // Fill types with the string type identifier
            for (int i = 0; i < varTypes.length; i++) {
                varTypes[i] = ResolvedVariable.STRING;
            }
            writer.writeObject(new UpdateVariableValuesAppCall(appPath.getAbsolutePath(), varNames, varTypes, varValues));
            writer.flush();

            try (ObjectInputStream reader = new ObjectInputStream(clientSocket.getInputStream())) {
                response = (AppCallResponse) reader.readObject();
            }
        }
        if (!response.isSuccess()) {
            throw new Exception("Error updating variable values :" + response.getErrorMessage());
        }
    }

    /**
     * Advanced function that allows passing values of any type, with a type
     * identifier for each value.
     * @param varNames The names of the variables to update
     * @param varTypes The types of values for each corresponding value in the values
     * array.
     * @param values The set of values to put at the given variable names
     * @throws Exception 
     */
    public void updateApplicationVariables(String[] varNames, byte[] varTypes, Object[] values) throws Exception {
        int port = getApplicationSocketPort();
        if (port <= 0) {
            throw new Exception("Application not running");
        }
        AppCallResponse response;
        try (
                Socket clientSocket = new Socket(APP_SERVER_HOST, port);
                ObjectOutputStream writer = new ObjectOutputStream(clientSocket.getOutputStream())) {
            
            // Sends the caller's names, type tags and values unchanged; keeping each tag matched
            // to its value object is up to the caller.
            writer.writeObject(new UpdateVariableValuesAppCall(appPath.getAbsolutePath(), varNames, varTypes, values));
            writer.flush();

            try (ObjectInputStream reader = new ObjectInputStream(clientSocket.getInputStream())) {
                response = (AppCallResponse) reader.readObject();
            }
        }
        if (!response.isSuccess()) {
            throw new Exception("Error updating variable values :" + response.getErrorMessage());
        }
    }
    
    /**
     * Calls a remote function in the running application.
     *
     * @param beanName
     * @param func
     * @param arguments
     * @return The object value returned by the user code
     * @throws Exception If any exceptions are encountered when trying to call.
     */
    public Object remoteFunctionCall(String beanName, String func, Object[] arguments) throws Exception {
        int port = getApplicationSocketPort();
        if (port <= 0) {
            throw new Exception("Application not running");
        }
        try (
                Socket clientSocket = new Socket(APP_SERVER_HOST, port);
                ObjectOutputStream writer = new ObjectOutputStream(clientSocket.getOutputStream());) {
            writer.writeObject(new RemoteFunctionCall(appPath.getAbsolutePath(), beanName, func, arguments));
            writer.flush();

            try (ObjectInputStream reader = new ObjectInputStream(clientSocket.getInputStream())) {
                // An unsuccessful reply becomes an exception; on success the responseData field
                // carries the value returned by the user code.
                AppCallResponse response = (AppCallResponse) reader.readObject();
                if (!response.isSuccess()) {
                    throw new Exception("Error calling remote function :" + response.getErrorMessage());
                }
                return response.responseData;
            }
        }
    }
    
    @Override
    protected void finalize() throws Throwable {
        // Stops both streaming threads if the object is collected without close; errors are
        // swallowed so super.finalize still runs.
        try {
            close();
        } catch (Exception ex) {
            // Do nothing for finalize - not calling close explicitly
        }
        super.finalize(); 
    }

    @Override
    public void close() {
        // Both stop methods return at once when their flag is already set, so repeated close calls
        // do no extra work.
        stopLiveDataThread();
        stopLiveExecPathThread();
    }

    // Data objects for internal use
    ProcessManagerInterface appInterface;
    protected File appPath;

    // Live data variables
    Thread liveDataThread = null;
    /**
     * Volatile so the streaming thread sees a stop set by another thread; it is cleared again
     * whenever a new thread starts.
     */
    volatile boolean stopLiveData = false;

    /**
     * A new thread is created only when none exists or the previous one has ended, so adding more
     * listeners reuses the running stream.
     */
    private synchronized void startLiveDataThread() {
        if ((liveDataThread == null) || (!liveDataThread.isAlive())) {
            liveDataThread = new Thread(() -> {
                liveThreadMethod(AppCall.STREAM_LIVE_DATA_CALL);
            });
            stopLiveData = false;
            liveDataThread.start();
        }
    }

    /**
     * The early return makes stopping repeatable. Setting the flag and then interrupting breaks a
     * thread sleeping between port lookups, and closing the socket makes a blocking read in the
     * stream loop fail, which ends that connection.
     */
    private synchronized void stopLiveDataThread() {
        if (stopLiveData) {
            return;
        }
        stopLiveData = true;
        if (liveDataThread != null) {
            try {
                liveDataThread.interrupt();
            } catch (Exception ex) {
            }
        }
        if (liveDataSocket != null) {
            try {
                liveDataSocket.close();
            } catch (Exception ex) {
            }
            // Cleared so the next start does not see a stale socket.
            liveDataSocket = null;
        }
    }
    
    // Execution path variables
    Thread liveExecPathThread = null;
    volatile boolean stopLiveExecPath = false;
    
    /**
     * Same start rule as the live-data thread, using the execution-path flag and thread fields.
     */
    private synchronized void startLiveExecPathThread() {
        if ((liveExecPathThread == null) || (!liveExecPathThread.isAlive())) {
            liveExecPathThread = new Thread(() -> {
                liveThreadMethod(AppCall.STREAM_EXEC_PATH_CALL);
            });
            stopLiveExecPath = false;
            liveExecPathThread.start();
        }
    }

    /**
     * Mirrors stopLiveDataThread for the execution-path thread and socket.
     */
    private synchronized void stopLiveExecPathThread() {
        if (stopLiveExecPath) {
            return;
        }
        stopLiveExecPath = true;
        if (liveExecPathThread != null) {
            try {
                liveExecPathThread.interrupt();
            } catch (Exception ex) {
            }
        }
        if (liveExecSocket != null) {
            try {
                liveExecSocket.close();
            } catch (Exception ex) {
            }
            liveExecSocket = null;
        }
    }

    // Live data call and wait
    volatile Socket liveDataSocket = null;
    volatile Socket liveExecSocket = null;
    /**
     * Shared body of both streaming threads; callType picks the stop flag, socket field and
     * reader. Each pass polls for the port every 2 seconds until the application runs, opens a new
     * connection, sends the stream call and reads until the connection fails. The port is then
     * reset so a restart on a new port is found. Listeners are told the connection closed, and the
     * loop repeats until the stop flag is set.
     */
    private void liveThreadMethod(int callType) {
        int appPort = -1;

        // Checked once per connection; a stop set while reading ends the loop only after the
        // socket is closed and the read fails.
        while (callType == AppCall.STREAM_LIVE_DATA_CALL ? !stopLiveData : !stopLiveExecPath) {
            try {
                // Establish a connection to the application client
                while (appPort < 0) {
                    appPort = getApplicationSocketPort();
                    if (appPort < 0) {
                        Thread.sleep(2000);
                    }
                }

                Socket clientSocket = null;
                ObjectOutputStream writer = null;

                try {
                    // Opens a socket connection to the application's data stream server
                    clientSocket = new Socket(APP_SERVER_HOST, appPort);

                    writer = new ObjectOutputStream(clientSocket.getOutputStream());
                    writer.writeObject(new AppCall(appPath.getAbsolutePath(), callType));
                    writer.flush();
                    writer.reset();

                    // A stop that came before the socket was published found nothing to close
                    if (callType == AppCall.STREAM_LIVE_DATA_CALL) {
                        // Rechecking the flag after this assignment closes the gap: a stop either
                        // sees this socket and closes it, or is seen here and no read starts.
                        liveDataSocket = clientSocket;
                        if (!stopLiveData) {
                            fetchLiveDataStream(clientSocket.getInputStream(), clientSocket.getOutputStream());
                        }
                    } else if (callType == AppCall.STREAM_EXEC_PATH_CALL) {
                        liveExecSocket = clientSocket;
                        if (!stopLiveExecPath) {
                            fetchExecPath(clientSocket.getInputStream(), clientSocket.getOutputStream());
                        }
                    }

                } catch (SocketException ex) {
                    // Connection closed - reconnect on the next loop
                } catch (Exception ex) {
                    ex.printStackTrace(System.err);
                } finally {
                    // Reset appPort to < 0 to loop and check which port the application is currently running on
                    appPort = -1;
                    try {
                        if (writer != null) {
                            writer.close();
                        }
                        if (clientSocket != null) {
                            clientSocket.close();
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace(System.err);
                    }
                }
            } catch (InterruptedException ex) {
                // interrupted during thread sleep - if it's stop call, exit, otherwise loop again
                if ((callType == AppCall.STREAM_LIVE_DATA_CALL) && stopLiveData) {
                    // Clearing the field lets a later start create a fresh thread; returning here
                    // skips the connection-closed notice, while an interrupt without a stop just
                    // loops again.
                    liveDataThread = null;
                    return;
                } else if ((callType == AppCall.STREAM_EXEC_PATH_CALL) && stopLiveExecPath) {
                    liveExecPathThread = null;
                    return;
                }
            } catch (Exception ex) {
                // Handle any exceptions that occur outside socket handling
                ex.printStackTrace(System.err);
                // Pauses before retrying so an error that repeats at once does not spin the loop.
                try {
                    Thread.sleep(1000);
                } catch (Exception threadEx) {
                }
            }
            // Reached after each ended connection or caught error, so listeners hear of every drop
            // before the next reconnect attempt.
            notifyConnectionClose(callType);
        }
    }

    /**
     * Points the shared AppLiveData at this socket's streams, then reads one update after another
     * and notifies listeners after each. The loop has no normal exit and ends only when a read
     * throws, such as when the socket is closed.
     */
    private void fetchLiveDataStream(InputStream inStream, OutputStream outStream) throws Exception {

        appLiveData.setIOStream(inStream, outStream);
        while (true) {
            appLiveData.readFromStream();
            notifyRealtimeListeners();
        }
    }
    
    
    /**
     * Fetches application execution path from the connection that has been established.
     * It reads batches from the input stream and acknowledges each batch on the
     * output stream until the input stream ends.
     * @param inStream
     * @param outStream
     * @throws IOException 
     */
    private void fetchExecPath(InputStream inStream, OutputStream outStream) throws IOException {
        // Reader and writer use the platform default charset for text in both directions.
        BufferedReader reader = new BufferedReader( new InputStreamReader(inStream));
        BufferedWriter writer = new BufferedWriter( new OutputStreamWriter(outStream));
        
        // Collects the thread paths of the current batch; it is handed to listeners as an array
        // and cleared at each END_OF_BATCH.
        ArrayList<ThreadExecutionPath> paths = new ArrayList<>();
        // Format of execution path: 
        // <thread name>
        // {
        // paths from thread
        // }
        String line;
        while((line = reader.readLine() )!= null) {
            // Check for end of batch and acknowledge it
            if (line.equals(END_OF_BATCH)) {
                // The ACK is written and flushed before listeners are notified, so the reply does
                // not wait on listener work.
                writer.write(ACK);
                writer.newLine();
                writer.flush();
                // Notify the listeners of the execution path details recieved in this batch
                notifyApplicationExecutionPathListeners(paths.toArray(new ThreadExecutionPath[paths.size()]));
                paths.clear();
                continue;
            }
            // Read the path
            String threadName = line.trim();
            HashSet<String> connections = new HashSet<>();
            
            // Skip the opening "{" line
            line = reader.readLine();
            if (line == null)  // End of stream 
                break;
            
            // Paths end with a line with the text "}"
            for (String conn = reader.readLine(); conn != null && !conn.trim().equals("}"); conn = reader.readLine())
                connections.add(conn.trim());
            
            // Example: lines "worker", "{", " a ", "b", "}" add a path for worker with connections
            // a and b; trimming drops surrounding spaces and the set collapses duplicates. If the
            // stream ends before END_OF_BATCH, the collected paths are never passed to listeners.
            paths.add(new ThreadExecutionPath(threadName, connections));
            
        }
    }
    
    /**
     * Live data object that is managed by this thread
     */
    final AppLiveData appLiveData = new AppLiveData();

    @Override
    public AppLiveData getAppLiveData() {
        // The same object is refilled by the live-data thread, so callers see whatever the latest
        // update left in it.
        return appLiveData;
    }
    
    // Realtime data listeners and notification method
    private final ArrayList<IAppRealtimeDataListener> realtimeDataListeners = new ArrayList<>();

    /**
     * Duplicates are ignored, and every add calls startLiveDataThread, which does nothing while
     * the thread is alive.
     */
    public void addAppRealtimeDataListener(IAppRealtimeDataListener listener) {
        synchronized (this) {
            if (!realtimeDataListeners.contains(listener)) {
                realtimeDataListeners.add(listener);
            }
            startLiveDataThread();
        }
    }

    public void removeAppRealtimeDataListener(IAppRealtimeDataListener listener) {
        synchronized (this) {
            realtimeDataListeners.remove(listener);
            // Removing the last listener stops the stream; the stop returns at once if the stream
            // is already stopped.
            if (realtimeDataListeners.isEmpty()) {
                stopLiveDataThread();
            }
        }
    }

    /**
     * Listeners run on the live-data thread, outside the lock, over a copy, so a listener may add
     * or remove listeners without a ConcurrentModificationException.
     */
    private void notifyRealtimeListeners() {
        ArrayList<IAppRealtimeDataListener> notifyList;
        synchronized (this) {
            notifyList = new ArrayList<>(realtimeDataListeners);
        }
        notifyList.stream().forEach((listener) -> {
            listener.realtimeDataReceived(appPath, this);
        });
    }

    
    
    // Live execution path data listeners and notification method
    private final ArrayList<IAppExecutionPathListener> execPathListeners = new ArrayList<>();
    
    public void addAppExecutionPathListener(IAppExecutionPathListener listener) {
        synchronized (this) {
            if (!execPathListeners.contains(listener)) {
                execPathListeners.add(listener);
            }
            startLiveExecPathThread();
        }
    }
    
    public void removeAppExecutionPathListener(IAppExecutionPathListener listener) {
        synchronized (this) {
            execPathListeners.remove(listener);
            if (execPathListeners.isEmpty()) {
                stopLiveExecPathThread();
            }
        }
    }
    
    /**
     * Same copy-then-notify pattern as for live data, run on the execution-path thread.
     */
    private void notifyApplicationExecutionPathListeners(ThreadExecutionPath[] paths) {
        ArrayList<IAppExecutionPathListener> notifyList;
        synchronized (this) {
            notifyList = new ArrayList<>(execPathListeners);
        }
        notifyList.stream().forEach((listener) -> {
            listener.appExecPathReceived(appPath, paths);
        });
    }
    
    /**
     * Picks the listener list by call type and tells each listener the connection ended, again
     * over a copy taken under the lock.
     */
    private void notifyConnectionClose(int callType) {
        if (callType == AppCall.STREAM_LIVE_DATA_CALL) {
            ArrayList<IAppRealtimeDataListener> notifyList;
            synchronized (this) {
                notifyList = new ArrayList<>(realtimeDataListeners);
            }
            notifyList.stream().forEach((listener) -> {
                listener.realtimeDataConnectionClosed();
            });
        } else if (callType == AppCall.STREAM_EXEC_PATH_CALL) {
            ArrayList<IAppExecutionPathListener> notifyList;
            synchronized (this) {
                notifyList = new ArrayList<>(execPathListeners);
            }
            notifyList.stream().forEach((listener) -> {
                listener.appExecPathConnectionClosed();
            });
        }
    }
}
