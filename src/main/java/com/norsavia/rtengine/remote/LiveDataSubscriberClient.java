package com.norsavia.rtengine.remote;

import com.norsavia.common.Data;
import com.norsavia.design.runtime.AppRuntimeInfo;
import com.norsavia.design.runtime.ILiveDataSubscriber;
import com.norsavia.design.runtime.ILiveDataSubscription;
import com.norsavia.design.runtime.data.ILiveData;
import com.norsavia.design.variables.ResolvedVariable;
import com.norsavia.processmanager.client.ProcessManagerInterface;
import com.norsavia.rtengine.livedata.StreamUtils;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.GriffinLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Helper that lets external (remote) callers subscribe to the live-data stream
 * published by an application. It establishes its own TCP connection to the
 * app's data socket and delivers streamed updates to a registered
 * ILiveDataSubscriber (or the deprecated ILiveDataSubscriptionListener).
 * <p>
 * Typical usage:
 * <pre>
 *   LiveDataSubscriptionInfo[] subs = new LiveDataSubscriptionInfo[] {
 *       new LiveDataSubscriptionInfo("Main", new String[] { "Calculator2.Result" })
 *   };
 *   LiveDataSubscriberClient client = new LiveDataSubscriberClient(appPath, subs, myListener);
 *   client.start();
 *   // ... later ...
 *   client.close();
 * </pre>
 * Wire protocol: handshake byte, subscription payload, then batches of frames,
 * each batch acknowledged with a ready byte.
 * <p>
 * Robustness features:
 * <ul>
 * <li>A dedicated listener thread owns socket I/O and connection lifecycle (connect,
 *     subscribe, read, reconnect with exponential backoff).</li>
 * <li>Each dataUpdated notification is delivered asynchronously on a private daemon
 *     callback thread so a slow or throwing listener cannot stall or kill the
 *     socket-reader. Callback failures are isolated and logged.</li>
 * <li>TCP keepalive + SO_TIMEOUT detect half-open sockets that the OS would otherwise
 *     hold open forever.</li>
 * <li>close() is idempotent and reliably tears down both threads and sockets from any
 *     thread.</li>
 * </ul>
 */
public class LiveDataSubscriberClient implements ILiveDataSubscription {
    /*
     * A standalone verification harness lives in {@link #main(String[])}:
     * it subscribes to an application with the specified design path, and
     * fails unless every subscribed variable reaches at least two updates
     * within the configured window.
     */

    private static final Charset UTF8 = StandardCharsets.UTF_8;

    /** SO_TIMEOUT used on the data socket so a silently half-open connection is
     * eventually detected. */
    private static final int SOCKET_READ_TIMEOUT_MS = 60_000;

    /** Exponential backoff between reconnect attempts. */
    private static final long RECONNECT_BACKOFF_INITIAL_MS = 1_000L;
    private static final long RECONNECT_BACKOFF_MAX_MS     = 30_000L;

    /** Small bounded queue so a slow listener cannot grow memory without limit. */
    private static final int CALLBACK_QUEUE_CAPACITY = 64;

	private final LiveDataSubscriptionInfo[] subscriptions;
	@Deprecated
	private final ILiveDataSubscriptionListener listener;
	private final ILiveDataSubscriber subscriber;
    private final java.util.HashMap<String, LiveDataSubscriptionInfo> subscriptionMap;
    
    private final File appPath;
	private volatile Thread listenerThread;       // NOSONAR - accessed across threads.
	private volatile Socket clientSocket;         // NOSONAR - reader thread creates, close() tears down.
	private volatile boolean closed;             // NOSONAR

	private ProcessManagerInterface processManagerInterface;

    /** Private daemon executor for delivering data updates so the socket reader
     * never blocks on user-listener code. */
    private ThreadPoolExecutor callbackExecutor;
    
	public LiveDataSubscriberClient(File appPath, LiveDataSubscriptionInfo[] subscriptions, ILiveDataSubscriber listener) 
	{
		this.appPath = appPath;
        this.closed = false;
		this.subscriptions = subscriptions;
        this.subscriptionMap = new java.util.HashMap<String, LiveDataSubscriptionInfo>();
        for (LiveDataSubscriptionInfo sub: subscriptions) {
            // Keys are lower-cased so readFrame matches thread names case-insensitively. Two
            // update threads differing only in case keep only the last in the map, yet
            // writeSubscriptions still sends both.
            subscriptionMap.put(sub.getUpdateThread().toLowerCase(), sub);
        }
		this.subscriber = listener;
		this.listener = null;
	}
	
	@Deprecated
	public LiveDataSubscriberClient(File appPath, LiveDataSubscriptionInfo[] subscriptions, ILiveDataSubscriptionListener listener) {
		this.appPath = appPath;
        this.closed = false;
		this.subscriptions = subscriptions;
        this.subscriptionMap = new java.util.HashMap<String, LiveDataSubscriptionInfo>();
        for (LiveDataSubscriptionInfo sub: subscriptions) {
            subscriptionMap.put(sub.getUpdateThread().toLowerCase(), sub);
        }
		this.listener = listener;
		this.subscriber = null;
	}
	
    /**
     * Stops the subscription client: marks it closed, interrupts the listener
     * thread, closes the active socket and shuts down the callback executor.
     * Safe to call from any thread and idempotent.
     */
    public synchronized void close() throws IOException {
        // Set first so both listener loops see it once the interrupt or socket close wakes them.
        closed = true;
        Thread t = listenerThread;
        if (t != null) {
            t.interrupt();
            listenerThread = null;
        }
        Socket s = clientSocket;
        if (s != null) {
            // Closing the socket makes a blocked read in the listener thread throw. Since closed
            // is already set, the loop then returns without logging.
            try { s.close(); } catch (Exception e) { /* ignore */ }
        }
        if (callbackExecutor != null) {
            // Discards queued updates. Later dispatchUpdate calls return without delivering.
            callbackExecutor.shutdownNow();
            callbackExecutor = null;
        }
    }

    /** @return true if the client is open and the listener thread is currently running. */
    public boolean isAlive() {
        Thread t = listenerThread;
        return !closed && t != null && t.isAlive();
    }

    /**
     * Starts the background listener thread unless closed or already running.
     * Returns immediately; connection and subscription negotiation happen
     * asynchronously with exponential-backoff reconnection.
     */
    public synchronized void start() {
        if (closed) {
            return;
        }
        // Guards against a second reader on the same client. Once closed, start() does nothing, so
        // a closed client cannot be restarted.
        if (listenerThread != null && listenerThread.isAlive()) {
            return;
        }
        if (callbackExecutor == null) {
            callbackExecutor = createCallbackExecutor();
        }
        Thread t = new Thread(this::runListenerLoop,
                              "LiveDataSubscriber-" + appPath.getName());
        // Daemon, so an unclosed client does not keep the JVM running.
        t.setDaemon(true);
        listenerThread = t;
        t.start();
    }

    /** Single-thread executor with a bounded queue; drops oldest data if the
     * callback thread cannot keep up. */
    private ThreadPoolExecutor createCallbackExecutor() {
        // One worker thread, so updates reach the listener in the order they were read from the
        // socket.
        return new ThreadPoolExecutor(
                1, 1,
                0L, TimeUnit.MILLISECONDS,
                new java.util.concurrent.ArrayBlockingQueue<Runnable>(CALLBACK_QUEUE_CAPACITY),
                r -> {
                    Thread th = new Thread(r, "LiveDataSubscriber-callback-" + appPath.getName());
                    th.setDaemon(true);
                    return th;
                },
                new ThreadPoolExecutor.DiscardOldestPolicy());
    }

    private void runListenerLoop() {
        try {
            connectAndListen();
        } catch (Throwable ex) {
            GriffinLogger.error("LiveDataSubscriberClient listener thread terminated unexpectedly for " + appPath, ex);
        }
    }

	/**
	 * Looks up the application's data socket port via the process manager.
	 * Returns -1 if the port is not (yet) available.
	 */
	private int getApplicationDataPort() {
		try {
			if (processManagerInterface == null) {
				// Created lazily and reset to null on any failure, so the next poll builds a fresh
				// one.
				processManagerInterface = new ProcessManagerInterface("Griffin Application");
			}
			byte[] data = processManagerInterface.getApplicationData(appPath);
			// Null means the app has not published runtime data yet; the caller keeps polling.
			if (data == null)
				return -1;
			AppRuntimeInfo socketInfo = new AppRuntimeInfo(data);
			return socketInfo.getDataSocket();
		}
		catch (Exception ex) {
			processManagerInterface = null;
			return -1;
		}
	}

    /**
     * Connect/listen/reconnect loop. Runs until {@link #close()} is called.
     * On any I/O error the loop logs and retries with exponential back-off.
     */
    public void connectAndListen() throws IOException {
        // Delays between sessions run 1 s, 2 s, 4 s, 8 s, 16 s, then stay at 30 s.
        long backoffMs = RECONNECT_BACKOFF_INITIAL_MS;

        while (!closed) {
            // Poll for the application's data port until it appears (or we're closed).
            int appPort = -1;
            while (!closed) {
                try {
                    appPort = getApplicationDataPort();
                    if (appPort >= 0) {
                        break;
                    }
                    // Fixed 3 s poll while the port is unknown, separate from the reconnect
                    // backoff.
                    Thread.sleep(3000L);
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag. An interrupt ends the loop only when close()
                    // has run.
                    Thread.currentThread().interrupt();
                    if (closed) {
                        return;
                    }
                }
            }

            if (closed) {
                return;
            }

            Socket sock = null;
            try {
                // Loopback only; the app must run on the same host.
                sock = new Socket(AppEngineRemoteInterface.APP_SERVER_HOST, appPort);
                // A read that blocks 60 s throws SocketTimeoutException, which is logged and
                // triggers a reconnect. This includes an app that simply sends nothing for 60 s.
                sock.setSoTimeout(SOCKET_READ_TIMEOUT_MS);
                sock.setKeepAlive(true);
                sock.setTcpNoDelay(true);
                // Holding the same lock as close() means either close() sees this socket and
                // closes it, or this block sees closed and drops the socket. Without it, a socket
                // opened during close() could stay open.
                synchronized (this) {
                    // If close() ran between isClosed check and registration, abort now.
                    if (closed) {
                        try { sock.close(); } catch (Exception e) { /* ignore */ }
                        return;
                    }
                    this.clientSocket = sock;
                }

                // Order on the wire: the serialized request first, then the server's handshake
                // byte, then the subscription payload, then frame batches. Reordering these steps
                // desyncs the stream.
                ObjectOutputStream writer = new ObjectOutputStream(sock.getOutputStream());
                writer.writeObject(new AppCall(this.appPath.getAbsolutePath(), AppCall.SUBSCRIBE_LIVE_DATA_CALL));
                writer.flush();
                InputStream in = new java.io.BufferedInputStream(sock.getInputStream());
                // Buffered, so every write must be flushed before waiting for the server's reply.
                OutputStream out = new java.io.BufferedOutputStream(sock.getOutputStream());

                // Handshake byte from the server.
                StreamUtils.readByte(in);
                fetchLiveDataStream(in, out);
                // Session ended without an exception; reset backoff.
                backoffMs = RECONNECT_BACKOFF_INITIAL_MS;
            } catch (Exception ex) {
                if (!closed) {
                    GriffinLogger.error("LiveDataSubscriberClient connection error", ex);
                }
            } finally {
                if (sock != null) {
                    try { sock.close(); } catch (Exception e) { /* ignore */ }
                }
                synchronized (this) {
                    // Clears the field only if it still holds this session's socket.
                    if (this.clientSocket == sock) {
                        this.clientSocket = null;
                    }
                }
            }

            if (closed) {
                return;
            }
            try {
                Thread.sleep(backoffMs);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                if (closed) {
                    return;
                }
            }
            // Doubles after each ended session, capped at 30 s.
            backoffMs = Math.min(backoffMs * 2, RECONNECT_BACKOFF_MAX_MS);
        }
    }

	private void fetchLiveDataStream(InputStream in, OutputStream out) throws IOException 
	{
		writeSubscriptions(out);
	
        while (!closed) {
            // A batch may hold zero frames; it is still acknowledged.
            int frameCount = StreamUtils.readInt(in);
            // Checking closed between frames may leave a batch partly read. That is harmless,
            // since the socket is closed next.
            for (int f = 0; f < frameCount && !closed; f++) {
                readFrame(in);
            }
            // Acknowledge the batch with the ready byte.
            StreamUtils.writeByte(out, LiveDataPublisher.ACK_DATA);
            // The stream is buffered, so the server would not see the acknowledgement without this
            // flush.
            out.flush();
        }
	}

    /** Reads a single update frame. Decodes and dispatches asynchronously, but
     * consumes the entire frame from the socket so the stream never desyncs. */
    private void readFrame(InputStream in) throws IOException {
        // Updated thread name and number of variables
        String thName = StreamUtils.readString(in, UTF8);
        // Case-insensitive, matching the lower-cased keys built in the constructor.
        LiveDataSubscriptionInfo sub = subscriptionMap.get(thName.toLowerCase());
        int remoteNumVariables = StreamUtils.readInt(in);

        if (sub == null) {
            // We were not subscribed to this thread - drain everything so the
            // stream stays in sync.
            GriffinLogger.warn("LiveDataSubscriberClient received unknown thread '" + thName
                    + "'; draining " + remoteNumVariables + " variables");
            for (int i = 0; i < remoteNumVariables; i++) {
                drainVariable(in);
            }
            return;
        }

		String[] variables = sub.getVariables();
        // Values are mapped to names by position, so the count must match exactly. On any mismatch
        // the whole frame is consumed and discarded.
        if (remoteNumVariables != variables.length) {
            // Protocol mismatch: drain what the server claims to send to
            // preserve wire sync, then fall through to the next frame.
            GriffinLogger.warn("LiveDataSubscriberClient variable count mismatch for thread '"
                    + thName + "' (expected " + variables.length + ", got "
                    + remoteNumVariables + "). Draining frame.");
            for (int i = 0; i < remoteNumVariables; i++) {
                drainVariable(in);
            }
            return;
        }

		LiveDataUpdate[] liveDataUpdates = new LiveDataUpdate[remoteNumVariables];
        ILiveData[] liveData = new ILiveData[remoteNumVariables];

        // Read every variable off the socket before we do anything else.
        // Status: 0 = good value, 2 = bad or not yet read.
        for (int i = 0; i < remoteNumVariables; i++) {
			int variableType = StreamUtils.readByte(in);
			// The status starts as 2 with a null value. An unknown type byte leaves it that way.
			liveDataUpdates[i] = new LiveDataUpdate(variables[i], variableType, Data.BAD, null);
            liveData[i] = liveDataUpdates[i];

			switch (variableType) {
				case ResolvedVariable.NUMBER: {
					double dblValue = StreamUtils.readDouble(in);
					liveDataUpdates[i].value = dblValue;
					// A double the server sends as bad is still delivered, with status 2.
					liveDataUpdates[i].status = ( DoubleMath.IsBad(dblValue)? Data.BAD : Data.GOOD);
					break;
				}
				
				case ResolvedVariable.STRING: {
					liveDataUpdates[i].value = StreamUtils.readString(in, UTF8);
					liveDataUpdates[i].status = Data.GOOD;
					break;
				}
				
				case ResolvedVariable.NUMBER_ARRAY: {
					// Length-prefixed. A length of 0 yields an empty array.
					double[] dblArray = new double[StreamUtils.readInt(in)];
					for (int j = 0; j < dblArray.length; j++) {
						dblArray[j] = StreamUtils.readDouble(in);
					}
					liveDataUpdates[i].value = dblArray;
					liveDataUpdates[i].status = Data.GOOD;
					break;
				}

				case ResolvedVariable.STRING_ARRAY: {
					String[] strArray = new String[StreamUtils.readInt(in)];
					for (int j = 0; j < strArray.length; j++) {
						strArray[j] = StreamUtils.readString(in, UTF8);
					}
					liveDataUpdates[i].value = strArray;
					liveDataUpdates[i].status = Data.GOOD;
					break;
				}

				case ResolvedVariable.NUMBER_MATRIX: {
					// When numCols is 0 or less, no row count follows on the wire and the value is
					// an empty matrix.
					double[][] dblMatrix = new double[0][0];
					int numCols = StreamUtils.readInt(in);
					if (numCols > 0) {
						int numRows = StreamUtils.readInt(in);
						// Stored as [column][row] in wire order. For example, numCols 2 and
						// numRows 3 read 6 doubles, the first 3 filling column 0.
						dblMatrix = new double[numCols][numRows];
						for (int j = 0; j < numCols; j++) {
							for (int k = 0; k < numRows; k++) {
								dblMatrix[j][k] = StreamUtils.readDouble(in);
							}
						}
					}
					liveDataUpdates[i].value = dblMatrix;
					liveDataUpdates[i].status = Data.GOOD;
					break;
				}
				
				case ResolvedVariable.STRING_MATRIX: {
					String[][] strMatrix = new String[0][0];
					int numCols = StreamUtils.readInt(in);
					if (numCols > 0) {
						int numRows = StreamUtils.readInt(in);
						strMatrix = new String[numCols][numRows];
						for (int j = 0; j < numCols; j++) {
							for (int k = 0; k < numRows; k++) {
								strMatrix[j][k] = StreamUtils.readString(in, UTF8);
							}
						}
					}
					liveDataUpdates[i].value = strMatrix;
					liveDataUpdates[i].status = Data.GOOD;
					break;
				}

                default: {
                    // Unknown type - only the type byte has been consumed.
                    break;
                }
			}
		}

        // Deliver to the listener asynchronously - a slow or buggy listener
        // MUST NOT be able to block the socket reader.
        dispatchUpdate(thName, liveDataUpdates, liveData);
    }

    private void dispatchUpdate(String thName, LiveDataUpdate[] liveDataUpdates, ILiveData[] liveData) {
        // Local copy, because close() may null the field on another thread.
        ThreadPoolExecutor exec = callbackExecutor;
        if (exec == null || exec.isShutdown()) {
            return;
        }
        try {
            // If the executor is shut down between the check and this call, execute throws. That
            // is caught below and logged as a warning.
            exec.execute(() -> {
                try {
                    // Each constructor sets exactly one of these two fields, so each update is
                    // delivered once.
                    if (listener != null) {
                	    listener.dataUpdated(thName, liveDataUpdates);
                    }
                    if (subscriber != null) {
                        subscriber.dataUpdated(thName, liveData);
                    }
                } catch (Throwable cbEx) {
                    GriffinLogger.error("LiveDataSubscriberClient subscriber callback threw", cbEx);
                }
            });
        } catch (Exception ex) {
            GriffinLogger.warn("LiveDataSubscriberClient could not enqueue update", ex);
        }
    }

    /**
     * Must consume exactly the bytes readFrame would for each type, or every later frame is
     * misread.
     */
    private void drainVariable(InputStream in) throws IOException {
        int variableType = StreamUtils.readByte(in);
        switch (variableType) {
            case ResolvedVariable.NUMBER:
                StreamUtils.readDouble(in);
                break;
            case ResolvedVariable.STRING:
                StreamUtils.readString(in, UTF8);
                break;
            case ResolvedVariable.NUMBER_ARRAY: {
                int len = StreamUtils.readInt(in);
                for (int i = 0; i < len; i++) {
                    StreamUtils.readDouble(in);
                }
                break;
            }
            case ResolvedVariable.STRING_ARRAY: {
                int len = StreamUtils.readInt(in);
                for (int i = 0; i < len; i++) {
                    StreamUtils.readString(in, UTF8);
                }
                break;
            }
            case ResolvedVariable.NUMBER_MATRIX: {
                int cols = StreamUtils.readInt(in);
                if (cols > 0) {
                    int rows = StreamUtils.readInt(in);
                    // Same count as readFrame reads. For example, 2 columns by 3 rows skips 6
                    // doubles.
                    for (int i = 0; i < cols * rows; i++) {
                        StreamUtils.readDouble(in);
                    }
                }
                break;
            }
            case ResolvedVariable.STRING_MATRIX: {
                int cols = StreamUtils.readInt(in);
                if (cols > 0) {
                    int rows = StreamUtils.readInt(in);
                    for (int i = 0; i < cols * rows; i++) {
                        StreamUtils.readString(in, UTF8);
                    }
                }
                break;
            }
            default:
                // Unknown type - the type byte is already consumed; its size
                // is unknown so the frame may be mis-synced.
                break;
        }
    }

	private void writeSubscriptions(OutputStream out) throws IOException
	{
		// Payload: subscription count, then per subscription the thread name, the variable count
		// and each name. readFrame relies on this variable order.
		StreamUtils.writeInt(out, this.subscriptions.length);
		for (int i = 0; i < this.subscriptions.length; i++) {
			StreamUtils.writeString(out, this.subscriptions[i].getUpdateThread(), UTF8);
			String[] vars = this.subscriptions[i].getVariables();
			StreamUtils.writeInt(out, vars.length);
			for (int j = 0; j < vars.length; j++) {
				StreamUtils.writeString(out, vars[j], UTF8);
			}
		}
		// Required because the stream is buffered; the server waits for this payload before
		// sending frames.
		out.flush();
	}
	
	public final static void main(String[] args) 
	{
        // Variables required for MatrixTest verification.
        String[] variables = new String[] {
            "Calculator2.Result",
            "Matrix1.column1",
            "Stringconstants1.B",
            "stringarray1.values",
            "Matrix1.values[0][1]"
        };

        // Track how many times each variable fires within the verification window.
        final java.util.Map<String, java.util.concurrent.atomic.AtomicInteger> updateCounts =
            new java.util.LinkedHashMap<String, java.util.concurrent.atomic.AtomicInteger>();
        for (String v : variables) {
            // Lower-cased to match getVariableName() case-insensitively.
            updateCounts.put(v.toLowerCase(), new java.util.concurrent.atomic.AtomicInteger(0));
        }

        // Required updates per variable and overall verification window.
        final long VERIFICATION_WINDOW_MS = 30_000L;
        final int MIN_UPDATES_PER_VARIABLE = 2;

        ILiveDataSubscriber listener = new ILiveDataSubscriber() {
			public void dataUpdated(String threadName,
					ILiveData[] updates) {
		        System.out.println("---------------------------------------");
				System.out.println("Thread update: " + threadName);
				for (ILiveData update : updates) {
                    java.util.concurrent.atomic.AtomicInteger counter =
                        updateCounts.get(update.getVariableName().toLowerCase());
                    if (counter != null) {
                        counter.incrementAndGet();
                    }
					System.out.print(update.getVariableName() + " = ");
					switch (update.getVariableType()) {
						case ResolvedVariable.NUMBER_ARRAY:
							double[] dblArr = (double[])update.getValue();
							for (double val : dblArr) {
								System.out.print(val + " ");
							}
							break;
						case ResolvedVariable.STRING_ARRAY:
							String[] strArr = (String[])update.getValue();
							for (String val : strArr) {
								System.out.print(val + " ");
							}
							break;
						case ResolvedVariable.NUMBER_MATRIX:
							double[][] dblMat = (double[][])update.getValue();
							for (int row = 0; row < dblMat.length; row++) {
								for (int col = 0; col < dblMat[row].length; col++) {
									System.out.print(dblMat[row][col] + " ");
								}
								System.out.println();
							}
							break;
						case ResolvedVariable.STRING_MATRIX:
							String[][] strMat = (String[][])update.getValue();
							for (int row = 0; row < strMat.length; row++) {
								for (int col = 0; col < strMat[row].length; col++) {
									System.out.print(strMat[row][col] + " ");
								}
								System.out.println();
							}
							break;
						default:
							System.out.print(update.getValue());
					}
					System.out.println();
				}
			}
        };

		LiveDataSubscriptionInfo[] subscriptions = {
			new LiveDataSubscriptionInfo("Main", variables)
        };
        File appFile = new File("C:\\griffin\\apps\\MatrixTest.gapp");
        LiveDataSubscriberClient client = null;
        int exitCode = 1;
        try {
            client = new LiveDataSubscriberClient(appFile, subscriptions, listener);
			client.start();
            System.out.println("=======================================");
            System.out.println("Verifying live data stream for variables: "
                    + java.util.Arrays.toString(variables));
            System.out.println("Verification window: " + VERIFICATION_WINDOW_MS
                    + " ms, min updates/var: " + MIN_UPDATES_PER_VARIABLE);
            System.out.println("=======================================");

            long deadline = System.currentTimeMillis() + VERIFICATION_WINDOW_MS;
            boolean allReceived = false;
            // Checks every 500 ms for up to 30 s, stopping early once every variable reaches 2
            // updates.
            while (System.currentTimeMillis() < deadline) {
                Thread.sleep(500);
                allReceived = true;
                for (java.util.concurrent.atomic.AtomicInteger c : updateCounts.values()) {
                    if (c.get() < MIN_UPDATES_PER_VARIABLE) {
                        allReceived = false;
                        break;
                    }
                }
                if (allReceived) {
                    break;
                }
                // Without the listener thread no more updates can arrive, so waiting longer cannot
                // pass.
                if (!client.isAlive()) {
                    System.err.println("Listener thread died unexpectedly - aborting verification.");
                    break;
                }
            }

            System.out.println();
            System.out.println("=======================================");
            System.out.println("Verification summary");
            System.out.println("=======================================");
            int missing = 0;
            for (int i = 0; i < variables.length; i++) {
                int count = updateCounts.get(variables[i].toLowerCase()).get();
                String status = count >= MIN_UPDATES_PER_VARIABLE ? "OK" : "MISSING";
                if (count < MIN_UPDATES_PER_VARIABLE) {
                    missing++;
                }
                System.out.println(String.format("  [%s] %-30s updates=%d",
                        status, variables[i], count));
            }

            if (missing == 0) {
                System.out.println();
                System.out.println("PASS: All " + variables.length + " variables are updating.");
                exitCode = 0;
            } else {
                System.out.println();
                System.out.println("FAIL: " + missing + " of " + variables.length
                        + " variables did not reach " + MIN_UPDATES_PER_VARIABLE
                        + " updates within " + VERIFICATION_WINDOW_MS + " ms.");
            }
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
		} finally {
            if (client != null) {
                try {
					client.close();
                } catch (Exception e) {
					// ignore
                }
            }
        }
        // Exit code 0 on pass and 1 on failure or exception.
        System.exit(exitCode);
    }
}
