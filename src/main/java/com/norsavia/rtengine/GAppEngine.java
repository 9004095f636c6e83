/*
 * Runs a designed application: it loads the design file, checks the license and the product each
 * component supports, waits out the startup condition, compiles component code together and starts
 * the design's threads. Those threads call back through the GAppThreadController methods. At the
 * end of each cycle the engine applies variable values queued from the GUI, notifies cycle
 * listeners and records execution paths. A refresh loads the design again, swaps it in and
 * replaces threads by name, using runningThreads and shouldThreadExit so that each old thread
 * exits before its replacement starts. Refresh requests made during startup are held and applied
 * by startThreads under the same monitor, and the process exits once every registered thread has
 * exited or shutdown's wait ends.
 */
package com.norsavia.rtengine;

import com.norsavia.common.Data;
import com.norsavia.common.PlatformSettings;
import com.norsavia.design.Design;
import com.norsavia.design.DesignComponent;
import com.norsavia.design.GAppBean;
import com.norsavia.design.GAppStartupInfo;
import com.norsavia.design.GAppThread;
import com.norsavia.design.GAppThreadController;
import com.norsavia.design.IGAppThreadCycleListener;
import com.norsavia.design.IPrecompilable;
import com.norsavia.design.runtime.IAppEngine;
import com.norsavia.design.runtime.RuntimeApp;
import com.norsavia.design.runtime.ThreadExecutionPath;
import com.norsavia.design.utils.DesignUtils;
import com.norsavia.design.variables.IResolvedNumberArrayVariable;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.design.variables.IResolvedStringArrayVariable;
import com.norsavia.design.variables.IResolvedStringVariable;
import com.norsavia.design.variables.ResolvedVariable;
import com.norsavia.memdb.client.GriffinMemDBConnection;
import com.norsavia.memdb.client.GriffinMemDBConnectionPool;
import com.norsavia.memdb.client.LicenseInfo;
import com.norsavia.rtengine.remote.NetworkLogAppender;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.GriffinLogger;
import com.norsavia.utils.InvalidArgumentException;
import com.norsavia.utils.LogInitializer;
import com.norsavia.utils.dyncompiler.DynamicCompiler;
import com.norsavia.utils.file.RotateFiles;
import com.norsavia.utils.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.layout.PatternLayout;

public class GAppEngine implements GAppThreadController, IAppEngine {
    /**
     * Used both by LogInitializer for the application logs and as the layout of the network
     * appender, so both outputs carry the same format.
     */
    private static final String LOG_PATTERN = "%d{MM/dd/yy HH:mm:ss} %-5p %m%n%ex";

    /**
     * Port the network log appender listens on, passed to the control thread; stays -1 when the
     * appender reports no port above zero.
     */
    private int networkLogPort = -1;
    
    private File designFile;
    
    private Design design;
    private Logger logger;
    
    private final GAppEngineControlThread controlThread;

    private String mainThreadName = null;

    /**
     * Assigned only in main, so it stays null when an engine is constructed in any other way.
     */
    private static GAppEngine currentEngine = null;
    public static GAppEngine getCurrentEngine() {
        return currentEngine;
    }

    /**
     * Order matters: logging, then the license check, then the design load, and only then the
     * control thread, so any failure before that point leaves no control thread running.
     */
    public GAppEngine(String appPath) throws Exception {
        designFile = new File(appPath);
        // Logging is set up first because the license check and loadDesign below report their
        // failures through logger.
        initLogging(getAppName(designFile));
        
        // Target of the per-batch log written by logUIUpdates, placed in the application's runtime
        // data directory.
        uiUpdateLogFile = new File(PlatformSettings.GetApplicationRuntimeDataDirectory(getAppName(designFile)),"UIUpdates.txt");
        
        System.setProperty("jna.library.path", PlatformSettings.GetLibDirectory().getAbsolutePath());
        System.setProperty("java.library.path", PlatformSettings.GetLibDirectory().getAbsolutePath());
        
        //check license
        try {
            // Reads the license through a pooled connection; an expired license ends the process
            // with status 1 before any design is loaded.
            LicenseInfo license = GriffinMemDBConnectionPool.getInstance().getConnection().getLicenseInfo();

            if (license.isExpired()) {
                logger.error("License expired");
                System.exit(1);
            }
        }
        catch (Exception ex) {
            // A failure to obtain the license info is handled like an expired license: the same
            // message is logged and the process exits with status 1.
            logger.error("License expired");
            System.exit(1);            
        }

        loadDesign();
        
        // Built after the design has loaded, so a design failure throws out of the constructor
        // before this thread exists; it receives the port found by initLogging, or -1.
        controlThread = new GAppEngineControlThread(this, designFile, logger, networkLogPort);
        controlThread.start();
    }
    
    /**
     * Loads the design file into the design field and rejects it as a whole if any single
     * component needs a different product than the licensed one.
     */
    private void loadDesign() throws Exception {
        try {
            design = Design.loadDesign(designFile, false);
            
            //reject components that are not supported by the licensed product
            for (DesignComponent comp : design.getComponentList()) {
                int compProduct = comp.getSupportedProduct();
                // A supported product of 0 accepts any license; any other value must equal the
                // licensed product id, or the whole design is rejected.
                if (compProduct != 0 && compProduct != LicenseInfo.getLicenseInfo().getProductId()) {
                    throw new Exception("Component " + comp.getGAppBean().getClass().getName() + " not supported in this product");
                }
            }
        }
        catch (Exception ex) {
            // Logged as fatal and rethrown, so the constructor fails and main exits with status 1.
            logger.fatal(ex.getMessage(), ex);
            throw ex;
        }
    }
    
    public String getAppPath() {
        return designFile.getAbsolutePath();
    }
    
    public Design getDesign() {
        return design;
    }
    
    /**
     * Blocks the caller according to the design's startup info: a fixed delay, a wait for a tag,
     * or no wait for any other startup type.
     */
    public void processStartupDelay() {
        GAppStartupInfo startupInfo = design.getStartupInfo();

        //if there is a time delay, wait that many seconds here
        if (startupInfo.getStartupType() == GAppStartupInfo.StartupType.TIME_DELAY) {
            try {
                // Seconds may be fractional: 2.5 becomes 2500 ms. An interrupt only ends the delay
                // early; startup still goes on.
                Thread.sleep((int) (startupInfo.getTimeDelaySeconds() * 1000f));
            } catch (InterruptedException ex) {
                logger.error("Startup delay interrupted");
            }            
        } //if there is a wait tag good, wait here
        else if (startupInfo.getStartupType() == GAppStartupInfo.StartupType.WAIT_FOR_TAG_GOOD_VALUE) {
            boolean tagGood = false;
            
            // Polls once per second with no time limit until the tag reads a value that is not
            // bad; read errors count as not good and are retried on the next pass.
            while (!tagGood) {
                try (GriffinMemDBConnection dbClient = GriffinMemDBConnectionPool.getInstance().getConnection()) {
                    Data[] val = dbClient.read(startupInfo.getTagGroup(), new String[]{startupInfo.getTagName()});
                    
                    //only a bad value counts as not good
                    tagGood = !val[0].isBad();
                } catch (Exception ex) {
                    logger.warn("Error reading startup wait tag", ex);
                }

                if (!tagGood) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                        logger.error("Tag Wait sleep interrupted");
                    }
                }
            }            
        }

        logger.info("Starting Application");
    }
    
    public String getMainThreadName() {
        return mainThreadName;
    }
    
    private String getAppName(File appFile) {
        return PlatformSettings.GetApplicationNameFromFile(appFile);
    }
    
    /**
     * Builds the network appender with the shared layout, hands it to LogInitializer and starts
     * it, then takes the logger named after the application and shares it with GriffinLogger.
     */
    private void initLogging(String appName) {
        NetworkLogAppender netAppender = new NetworkLogAppender(PatternLayout.newBuilder().withPattern(LOG_PATTERN).build());
        
        LogInitializer.initalizeLog(appName, LOG_PATTERN, 3, netAppender);
        
        netAppender.start();
        logger = LogManager.getLogger(appName);

        GriffinLogger.setAppEngineLogger(logger);

        // Only a positive port is kept, so networkLogPort stays -1 when the appender has none.
        if (netAppender.getPort() > 0) {
            networkLogPort = netAppender.getPort();
        }
    }
    
    //variables
    private HashMap<String,IResolvedNumberVariable> doubleVariables = new HashMap<>();
    private HashMap<String,IResolvedNumberArrayVariable> doubleArrayVariables = new HashMap<>();
    private HashMap<String,IResolvedStringVariable> stringVariables = new HashMap<>();
    private HashMap<String,IResolvedStringArrayVariable> stringArrayVariables = new HashMap<>();
    
    /**
     * These getters return the current map objects; updateDesignVariableList replaces the maps
     * instead of changing them, so a map obtained earlier keeps its old contents.
     */
    public Map<String,IResolvedNumberVariable> getDoubleVariables() { return doubleVariables; }    
    public Map<String,IResolvedNumberArrayVariable> getDoubleArrayVariables() { return doubleArrayVariables; }
    public Map<String,IResolvedStringVariable> getStringVariables() { return stringVariables; }
    public Map<String,IResolvedStringArrayVariable> getStringArrayVariables() { return stringArrayVariables; }

    /**
     * Time in milliseconds of the last rebuild of the variable lists; 0 until the first rebuild.
     */
    private long variableListLastChanged = 0;

    /**
     * Rebuilds the four name-to-variable maps from every component bean plus the global variables
     * bean, resolving each name through the design.
     */
    private void updateDesignVariableList() {
        //get the list of all number variables and their values
        HashMap<String,IResolvedNumberVariable> tmpDoubleVariables = new HashMap<>();
        HashMap<String,IResolvedNumberArrayVariable> tmpDoubleArrayVariables = new HashMap<>();
        HashMap<String,IResolvedStringVariable> tmpStringVariables = new HashMap<>();
        HashMap<String,IResolvedStringArrayVariable> tmpStringArrayVariables = new HashMap<>();
        
        ArrayList<GAppBean> beans = new ArrayList<>();
        
        //add all of the component beans
        for (DesignComponent comp : design.getComponentList()) {
            beans.add(comp.getGAppBean());
        }

        //the global variables bean is not a component of the design but global variables are included in this list
        beans.add(design.getGlobalVariablesBean());
        
        // Keys are "beanName.variable": a variable Speed on bean Pump1 gives "Pump1.Speed". A
        // later bean with the same name overwrites equal keys, and the global variables bean comes
        // last.
        for (GAppBean bean : beans) {
            for (String var : DesignUtils.GetAllNumberVariables(bean, null)) {
                String varName = bean.getName() + "." + var;
                
                // A variable that fails to resolve is left out of the list without any log entry.
                try {
                    IResolvedNumberVariable resolvedVar = design.resolveNumberVariable(varName);
                    tmpDoubleVariables.put(varName, resolvedVar);
                }
                catch (Exception e) {
                }
            }
            
            for (String var : DesignUtils.GetAllNumberArrayVariables(bean, null)) {
                String varName = bean.getName() + "." + var;
                
                try {
                    IResolvedNumberArrayVariable resolvedVar = design.resolveNumberArrayVariable(varName);
                    tmpDoubleArrayVariables.put(varName, resolvedVar);
                }
                catch (Exception e) {
                }
            }
            
            for (String var : DesignUtils.GetAllStringVariables(bean, null)) {
                String varName = bean.getName() + "." + var;
                
                try {
                    IResolvedStringVariable resolvedVar = design.resolveStringVariable(varName);
                    tmpStringVariables.put(varName, resolvedVar);
                }
                catch (Exception e) {
                }
            }
            
            for (String var : DesignUtils.GetAllStringArrayVariables(bean, null)) {
                String varName = bean.getName() + "." + var;
                
                try {
                    IResolvedStringArrayVariable resolvedVar = design.resolveStringArrayVariable(varName);
                    tmpStringArrayVariables.put(varName, resolvedVar);
                }
                catch (Exception e) {
                }
            }
        }
        
        // The maps are swapped in only at the end, so readers never see a half-built list.
        doubleVariables = tmpDoubleVariables;
        doubleArrayVariables = tmpDoubleArrayVariables;
        stringVariables = tmpStringVariables;
        stringArrayVariables = tmpStringArrayVariables;
        
        variableListLastChanged = System.currentTimeMillis();
    }

    //keep a list of what beans are listening to what thread
    volatile HashMap<String,ArrayList<IGAppThreadCycleListener>> threadCycleListeners = new HashMap<>();

    /**
     * Maps lower-cased thread names to the component beans that want a callback when that thread
     * completes a cycle.
     */
    private void updateThreadCycleListeners() {
        HashMap<String,ArrayList<IGAppThreadCycleListener>> listeners = new HashMap<>();

        design.getComponentList()
                .stream()
                .filter((comp) -> (comp.getGAppBean() instanceof IGAppThreadCycleListener))
                .map((comp) -> (IGAppThreadCycleListener) comp.getGAppBean())
                .forEachOrdered((listener) -> {
                    String[] threads = listener.getListeningThreadNames();

                    // A listener with no listening names, null or empty, is registered under every
                    // thread of the design.
                    if (threads != null && threads.length > 0) {
                        for (String thread : threads) {
                            // Keys are lower-cased, so a listener naming "Main" matches a thread
                            // named "main"; threadCycleComplete looks up with the same
                            // lower-casing.
                            ArrayList<IGAppThreadCycleListener> list = listeners.get(thread.toLowerCase());
                            if (list == null) {
                                list = new ArrayList<>();
                                listeners.put(thread.toLowerCase(), list);
                            }

                            list.add(listener);
                        }
                    }
                    else {
                        design.getGAppThreads().forEach((thread) -> {
                            ArrayList<IGAppThreadCycleListener> list = listeners.get(thread.getName().toLowerCase());
                            if (list == null) {
                                list = new ArrayList<>();
                                listeners.put(thread.getName().toLowerCase(), list);
                            }

                            list.add(listener);
                        });
                    }
                });

        // Replaced as a whole through the volatile field, so a cycle-completing thread sees either
        // the old map or the new one.
        threadCycleListeners = listeners;
    }

    public long getAppDataLastModifiedTime() {
        return variableListLastChanged;
    }
    
    //state of refresh requests made while the application is starting
    private boolean starting = true;
    private boolean refreshRequestedWhileStarting = false;
    private boolean refreshAppliedByStartup = false;
    /**
     * Holds the exception from a refresh applied during startup, so the waiting reloadDesign call
     * can rethrow it.
     */
    private Exception refreshByStartupFailure = null;
    /**
     * Longest time, 30 seconds, that a refresh call waits for startup to finish.
     */
    private static final long MAX_REFRESH_WAIT_FOR_STARTUP_MS = 30_000;

    /**
     * During startup the request is recorded and the caller waits for startThreads to apply it;
     * after startup it reloads at once. Being synchronized, two refreshes never run together.
     */
    public synchronized void reloadDesign() throws Exception {
        if (starting) {
            //the refresh is applied when startup completes; wait for it, up to a limit
            refreshRequestedWhileStarting = true;
            logger.info("Refresh requested while the application is starting. The saved design will be loaded when startup completes.");

            long waitUntil = System.currentTimeMillis() + MAX_REFRESH_WAIT_FOR_STARTUP_MS;

            while (starting) {
                long remaining = waitUntil - System.currentTimeMillis();

                if (remaining <= 0) {
                    // On timeout refreshRequestedWhileStarting stays set, so startup still applies
                    // the refresh later.
                    throw new Exception("The application is still starting. The saved design will be loaded as soon as it has started, there is no need to refresh again.");
                }

                // wait releases the monitor that startThreads needs in order to apply the refresh
                // and clear starting; a spurious wakeup just loops and recomputes the time left.
                wait(remaining);
            }

            // If startup ended without applying the refresh, for example because startEngine
            // failed before startThreads, the caller falls through and reloads itself.
            if (refreshAppliedByStartup) {
                if (refreshByStartupFailure != null) {
                    throw new Exception(refreshByStartupFailure.getMessage(), refreshByStartupFailure);
                }

                return;
            }
        }

        doReloadDesign();
    }

    /**
     * Callers must hold the engine monitor, as reloadDesign and startThreads do, because
     * runningThreads is cleared and refilled here.
     */
    private void doReloadDesign() throws Exception {
        try {
            // The file is loaded first, so a bad file throws here and the running design and
            // threads are left as they were.
            Design newDesign = Design.loadDesign(designFile, false);

            //clear the previously compiled code
            DynamicCompiler.reset();

            //recompile the code of all components together
            precompileComponentSources(newDesign);

            // Transient properties are copied from the running design into the new one before
            // either receives its refresh hooks.
            newDesign.copyTransientProperties(design, logger);

            //call all the pre-refresh hooks on the current design
            design.getComponentList().forEach((comp) -> {
                try {
                    comp.getGAppBean().applicationPreRefresh();
                }
                catch (Exception ex) {
                    if (logger != null) {
                        logger.error("Error in pre-refresh call on component {}", comp.getName(), ex);
                    }
                }
            });

            //close the current design event threads
            design.getGAppThreads().forEach((thread) -> {
                try {
                    // Only event-triggered threads are sent the exit event; every old thread is
                    // replaced through shouldThreadExit, which returns true once the map holds
                    // another instance under its name.
                    if (thread.getExecutionType() == GAppThread.ThreadExecutionType.EVENT_TRIGGERED) {
                        thread.newEvent(GAppThread.EXIT_EVENT);
                    }
                }
                catch (Exception ex) {
                    if (logger != null) {
                        logger.error("Error in closing event thread {}", thread.getName(), ex);
                    }
                }
            });

            //swap the new design into our app
            design = newDesign;
            // The variable lists and listener map are rebuilt from the new design right after the
            // swap and before the refreshed hooks run.
            updateDesignVariableList();
            updateThreadCycleListeners();

            //call the application refresh hook on the new design
            design.getComponentList().forEach((comp) -> {
                try {
                    comp.getGAppBean().applicationRefreshed();
                }
                catch (Exception ex) {
                    if (logger != null) {
                        logger.error("Error refreshing component {}", comp.getName(), ex);
                    }
                }
            });

            //start up any new threads in the design
            HashSet<String> oldThreadNames = new HashSet<>();
            // Names are copied out before the map is cleared and refilled with the new design's
            // threads.
            runningThreads.keySet().forEach((name) -> {
                oldThreadNames.add(name);
            });
            runningThreads.clear();

            List<GAppThread> threads = design.getGAppThreads();
            for (GAppThread thread : threads) {
                //add the thread to the running list before starting it
                runningThreads.put(thread.getName(), thread);

                // A thread whose name was already running is not started here: its old instance
                // sees shouldThreadExit return true, exits, and threadExited starts this one. With
                // old threads Main and Aux and new threads Main and Report, Report starts now,
                // Main starts once the old Main exits, and Aux exits without a replacement.
                if (!oldThreadNames.contains(thread.getName())) {
                    thread.startThread(design, this, logger);
                }
            }

            // The first thread in the design's list is treated as the main thread; null when the
            // design has no threads.
            mainThreadName = !threads.isEmpty() ? threads.get(0).getName() : null;
            logger.info("Application refreshed");
        }
        catch (Exception ex) {
            logger.fatal("Application Refresh failed", ex);
            throw ex;
        }
    }

    /**
     * Set by shutdown; shouldThreadExit then returns true for every thread.
     */
    boolean shutdownThreads = false;
    Thread shutdownThread;
    
    /**
     * True during shutdown, when the thread's name is no longer registered, or when a different
     * instance is registered under that name after a refresh.
     */
    public boolean shouldThreadExit(GAppThread thread) {
        synchronized (this) {
            if (shutdownThreads || !runningThreads.containsKey(thread.getName())) {
                return true;
            }

            GAppThread newthread = runningThreads.get(thread.getName());
            return newthread != thread;
        }
    }
    
    /**
     * Interrupts every registered thread and stops the control thread, ignoring any exception,
     * then leaves the final exit to a separate thread.
     */
    public void shutdown() {
        logger.info("Application shutdown by user");
        shutdownThreads = true;
        
        try {
            synchronized (this) {
                for (GAppThread thread : runningThreads.values()) {
                    thread.interrupt();
                }
            }
            controlThread.stop();
        }
        catch (Exception e) {
            
        }
        
        // The waiting runs on a separate thread, so shutdown returns at once; it checks isRunning
        // once per second, up to 10 times, and then exits with status 0 whether or not every
        // thread has stopped.
        shutdownThread = new Thread() {
            @Override
            public void run() {
                //wait up to 10 seconds for all of the threads to exit
                for (int i = 0; i < 10; i++) {
                    boolean allThreadsHaveStopped = true;
                
                    // Locks the engine rather than the anonymous thread, so the check agrees with
                    // threadExited and refresh, which change runningThreads under the same
                    // monitor.
                    synchronized (GAppEngine.this) {
                        for(GAppThread thread : runningThreads.values()) {
                            if (thread.isRunning) {
                                allThreadsHaveStopped = false;
                                break;
                            }
                        }
                    }
                    if (allThreadsHaveStopped) { break; }
                    
                    try {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e) {
                    }
                }
                System.exit(0);
            }
        };
        
        shutdownThread.start();
    }
    
    //GAppThreadController Methods
    @Override
    public void threadExited(GAppThread thread) {
        // If the exiting thread is the registered instance, it is unregistered. If a different,
        // not yet running instance is registered under its name, that replacement from a refresh
        // is started now with the current design.
        synchronized (this) {
            GAppThread runThread = runningThreads.get(thread.getName());

            if (runThread == thread) {
                runningThreads.remove(thread.getName());
            }
            else if (runThread != null && !runThread.isRunning) {
                //there is a new thread running with the same name
                //start the current design version
                runThread.startThread(design, this, logger);
            }

            // Once no thread is registered, every component gets applicationEnding, with errors
            // logged and skipped, and the process exits with status 0.
            if (runningThreads.isEmpty()) {
                for (DesignComponent comp : design.getComponentList()) {
                    try {
                        comp.getGAppBean().applicationEnding();
                    }
                    catch (Exception ex) {
                        logger.info("Error shutting component {}", comp.getName(), ex);
                    }
                }     
                
                logger.info("Application ended.");
                System.exit(0);
            }
        }
    }
    
    /**
     * Nothing is done when a cycle starts; all per-cycle work is in threadCycleComplete.
     */
    @Override
    public void threadCycleStarted(GAppThread thread) { }

    //last execution path of each thread
    private final ConcurrentHashMap<String,ThreadExecutionPath> threadPaths = new ConcurrentHashMap<>();
        
    /**
     * Sent from GAppThread when a cycle has completed
     * 
     * @param thread the thread that completed a cycle
     */
    @Override
    public void threadCycleComplete(GAppThread thread) {
        try {
            // Queued GUI values are applied on whichever design thread completes a cycle, never on
            // the thread that queued them.
            processVariableUpdatesFromGUI();
    
            // Reads the volatile map once; a refresh replaces the map whole, so this list stays
            // usable through the loop.
            ArrayList<IGAppThreadCycleListener> threadListeners = threadCycleListeners.get(thread.getName().toLowerCase());
            if (threadListeners != null) {
                for (IGAppThreadCycleListener listener : threadListeners) {
                    // A failure in one listener is logged on its own and does not stop the
                    // remaining listeners.
                    try {
                        listener.threadCycleCompleted(thread.getName());
                    }
                    catch (Exception x) {
                        logger.error("Error in threadCycleCompleted", x);
                    }
                }
            }
            
            // Only the latest path is kept for each thread name; a null path leaves the previous
            // entry in place.
            HashSet<String> executionPath = thread.getLastExecutionPath();
            if(executionPath != null) {
                threadPaths.put(thread.getName(), new ThreadExecutionPath(thread.getName(), executionPath));
            }
            
            // The control thread is told last, after the GUI values, listeners and path have been
            // handled.
            controlThread.threadCycleComplete(thread.getName());
        }
        catch (Exception ex) {
            if (logger != null) {
                logger.error("Error in threadCycleComplete method",  ex);
            }
        }
    }

    /**
     * Returns a snapshot array of the latest path of each thread.
     */
    public ThreadExecutionPath[] getExecutionPaths() {
        return threadPaths.values().toArray(new ThreadExecutionPath[0]);
    }

    /**
     * Number of connected execution path clients; tracking counts as enabled while it is above
     * zero.
     */
    private final AtomicInteger executionPathClients = new AtomicInteger();
    
    public void executionPathClientConnected() {
        executionPathClients.incrementAndGet();
    }
    
    public void executionPathClientDisconnected() {
        // The check is <= 0, so the paths are cleared when the last client leaves and also after
        // any extra disconnect.
        if(executionPathClients.decrementAndGet() <= 0) {
            threadPaths.clear();
        }
    }
    
    public boolean isExecutionPathTrackingEnabled() {
        return executionPathClients.get() > 0;
    }
    
    /**
     * Thread name to the instance currently registered under it; read and changed under the engine
     * monitor, and used by shouldThreadExit and threadExited to tell an old instance from its
     * replacement.
     */
    HashMap<String,GAppThread> runningThreads = new HashMap<>();
    
    /**
     * Compiles the code of all the precompilable components together before
     * they start running. Sources that different components give different
     * code for under the same name are left out; each component can still
     * compile its own code.
     */
    private void precompileComponentSources(Design forDesign) {
        try {
            long started = System.currentTimeMillis();

            HashMap<String, String> sources = new HashMap<>();

            //names that are mapped to more than one different source; these are
            //excluded as the result would depend on the order of the components
            HashSet<String> ambiguous = new HashSet<>();

            for (DesignComponent comp : forDesign.getComponentList()) {
                if (!(comp.getGAppBean() instanceof IPrecompilable)) {
                    continue;
                }

                for (Map.Entry<String, String> source : ((IPrecompilable) comp.getGAppBean()).getSourceToCompile().entrySet()) {
                    // put returns the previous source for the name: if component A gives Util as x
                    // and component B gives Util as y, Util is marked ambiguous; if B also gives
                    // x, Util is kept. Ambiguous names are removed after the loop, so the order of
                    // components does not matter.
                    String other = sources.put(source.getKey(), source.getValue());

                    //the two sources for the same name must match
                    if (other != null && !other.equals(source.getValue())) {
                        ambiguous.add(source.getKey());
                    }
                }
            }

            sources.keySet().removeAll(ambiguous);

            // With nothing left to compile, DynamicCompiler is not called at all.
            if (sources.isEmpty()) {
                return;
            }

            // The returned count is logged against the number of sources submitted and the elapsed
            // milliseconds.
            int compiled = DynamicCompiler.precompile(sources);

            logger.info("Compiled the code of {} of {} components in {} ms.", compiled, sources.size(), System.currentTimeMillis() - started);    
        }
        catch (Exception ex) {
            // A failure only logs a warning, so startup or refresh goes on without the shared
            // compilation.
            logger.warn("Could not compile the code of the components together, each will compile its own.", ex);
        }
    }

    /**
     * Compiles shared code, gives every component applicationStarting, then starts the threads or
     * applies a refresh that was requested while starting.
     */
    private void startThreads() {
        precompileComponentSources(design);

        design.getComponentList().forEach((comp) -> {
            //give listeners a chance to initialize
            try {
                comp.getGAppBean().applicationStarting();
            }
            catch (Exception ex) {
                if (logger != null) {
                    logger.error("Error initializing component {}", comp.getName(), ex);
                }
            }
        });

        // The monitor is held while choosing how to start, so no reloadDesign call can run in
        // between; waiting callers are woken only after starting is cleared.
        synchronized (this) {
            // A pending refresh replaces the normal start: doReloadDesign finds runningThreads
            // empty and so starts every thread of the new design. If that refresh fails, the
            // design loaded at construction is started instead.
            if (!applyRefreshRequestedWhileStarting()) {
                startDesignThreads();
            }

            starting = false;
            notifyAll();
        }
    }

    /**
     * Returns true only when a refresh was pending and succeeded; on failure the exception is kept
     * for the waiting reloadDesign call.
     */
    private boolean applyRefreshRequestedWhileStarting() {
        if (!refreshRequestedWhileStarting) {
            return false;
        }

        refreshRequestedWhileStarting = false;
        // Set before the reload, so the waiting caller knows the request was handled even if it
        // failed.
        refreshAppliedByStartup = true;

        try {
            doReloadDesign();

            return true;
        }
        catch (Exception ex) {
            refreshByStartupFailure = ex;
            return false;
        }
    }

    /**
     * Rebuilds the variable and listener maps, then registers and starts each design thread; a
     * failure on one thread is logged and the rest still start.
     */
    private void startDesignThreads() {
        updateDesignVariableList();
        updateThreadCycleListeners();

        List<GAppThread> threads = design.getGAppThreads();
        for (GAppThread thread : threads) {
            try {
                synchronized (this) {
                    runningThreads.put(thread.getName(), thread);
                }

                // A thread that is already running is registered but not started a second time.
                if (!thread.isRunning) {
                    thread.startThread(design, this, logger);
                }
            }
            catch (Exception ex) {
                if (logger != null) {
                    logger.error("Error starting thread {}", thread.getName(), ex);
                }
            }

            if (logger != null) {
                logger.info("Successfully started thread {}", thread.getName());
            }
        }

        mainThreadName = !threads.isEmpty() ? threads.get(0).getName() : null;
    }
    
    /**
     * variableType is one of the ResolvedVariable constants and decides how value is cast: Double
     * for NUMBER, String for STRING, Double[] for NUMBER_ARRAY and String[] for STRING_ARRAY.
     */
    class VariableUpdate {
        public String variableName;
        public Object value;
        public byte variableType;
        
        public VariableUpdate(String varName, byte varType, Object value) {
            this.variableName = varName;
            this.variableType = varType;
            this.value = value;
        }
    }

    //pending variable updates with their new values
    ConcurrentLinkedQueue<VariableUpdate> variableUpdates = new ConcurrentLinkedQueue<>();
    
    /**
     * Only queues the value, from any thread; it takes effect at the next cycle completion of any
     * design thread.
     */
    public void remoteVariableUpdates(String variableName, byte type, Object value) {
        variableUpdates.offer(new VariableUpdate(variableName, type, value));
    }

    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Set in the constructor to UIUpdates.txt in the application's runtime data directory.
     */
    File uiUpdateLogFile;

    /**
     * The isEmpty check skips locking in the usual case where nothing is queued.
     */
    private void processVariableUpdatesFromGUI() {
        if (variableUpdates.isEmpty()) {
            return;
        }
        
        // Locking the queue lets only one cycle-completing thread drain it at a time, so updates
        // are applied in the order they were queued.
        synchronized (variableUpdates) {
            applyVariableUpdatesFromGUI();
        }
    }

    private void applyVariableUpdatesFromGUI() {
        // uiUpdates keeps one entry per variable, so two updates to the same variable in one drain
        // log only the last value.
        HashMap<String,Object> uiUpdates = new HashMap<>();
        boolean logUpdates = design.isLogUIUpdates();
        VariableUpdate update;
        
        while( (update = variableUpdates.poll()) != null) {
            try {
                // An update whose type matches none of the four cases is taken off the queue and
                // ignored.
                switch (update.variableType) {
                    case ResolvedVariable.NUMBER: {
                        IResolvedNumberVariable numVar = design.resolveNumberVariable(update.variableName);

                        // A variable that resolves to null is skipped and not logged; the value is
                        // recorded for the log before it is applied.
                        if (numVar != null) {
                            if (logUpdates) {
                                uiUpdates.put(update.variableName, update.value);
                            }
                            
                            // A NaN is stored as bad Data holding DoubleMath.BAD_VALUE; any other
                            // number is stored as good, both stamped with the current time. A
                            // value of the wrong class throws ClassCastException, which the catch
                            // below logs.
                            if (!Double.isNaN((Double) update.value)) {
                                numVar.setNumberValue(new Data(System.currentTimeMillis(), (Double) update.value, Data.GOOD));
                            }
                            else {
                                numVar.setNumberValue(new Data(System.currentTimeMillis(), DoubleMath.BAD_VALUE, Data.BAD));
                            }
                        }
                        break;
                    }
                    case ResolvedVariable.STRING: {
                        IResolvedStringVariable strVar = design.resolveStringVariable(update.variableName);

                        if (strVar != null) {
                            if (logUpdates) {
                                uiUpdates.put(update.variableName, update.value);
                            }
                            
                            strVar.setStringValue((String) update.value);
                        }
                        break;
                    }
                    case ResolvedVariable.NUMBER_ARRAY: {
                        IResolvedNumberArrayVariable numArrVar = design.resolveNumberArrayVariable(update.variableName);

                        if (numArrVar != null) {
                            if (logUpdates) {
                                uiUpdates.put(update.variableName, update.value);
                            }
                            
                            // Each element is converted in the same way: {1.5, NaN} becomes a good
                            // 1.5 and a bad entry.
                            Double[] val = (Double[]) update.value;
                            Data[] value = new Data[val.length];

                            for (int i = 0; i < value.length; i++) {
                                if (!Double.isNaN(val[i])) {
                                    value[i] = new Data(System.currentTimeMillis(), val[i], Data.GOOD);
                                }
                                else {
                                    value[i] = new Data(System.currentTimeMillis(), DoubleMath.BAD_VALUE, Data.BAD);
                                }
                            }
                            
                            numArrVar.setNumberArray(value);
                        }
                        break;
                    }
                    case ResolvedVariable.STRING_ARRAY: {
                        IResolvedStringArrayVariable strArrVar = design.resolveStringArrayVariable(update.variableName);

                        if (strArrVar != null) {
                            if (logUpdates) {
                                uiUpdates.put(update.variableName, update.value);
                            }
                            
                            strArrVar.setStringArray((String[]) update.value);
                        }
                        break;
                    }
                }
            } catch(Exception ex) {
                // A failed update is logged and the loop continues with the next queued update.
                logger.error("Error updating variable {} with value {}", update.variableName, update.value, ex);
            }
        }
        
        if (!uiUpdates.isEmpty()) {
            logUIUpdates(uiUpdates);
        }
    }

    private void logUIUpdates(HashMap<String,Object> updates) {
        int maxFileSize = 10 * 1024 * 1024;
        
        // Rotation happens only once the file already exceeds 10 MiB, 10,485,760 bytes; if
        // rotation fails the error is logged and the block is still appended.
        if (uiUpdateLogFile.exists() && uiUpdateLogFile.length() > maxFileSize) {
            try {
                RotateFiles.rotateFile(uiUpdateLogFile, 1, 10);
            }
            catch (Exception ex) {
                logger.error("Error rotating UI Update file", ex);
            }
        }
        
        // Opens in append mode; each batch is one block framed by separator lines, with the
        // timestamp on its own indented line and one "name : value" line per update.
        try (FileWriter fw = new FileWriter(uiUpdateLogFile, true)) {
            fw.write("============================================================");
            fw.write(System.lineSeparator());
            
            fw.write("                    ");
            fw.write(LocalDateTime.now().format(DATE_TIME_FORMATTER));
            
            fw.write(System.lineSeparator());
            fw.write("============================================================");
            fw.write(System.lineSeparator());

            for (Map.Entry<String,Object> uiUp : updates.entrySet()) {
                fw.write(uiUp.getKey());
                fw.write(" : ");
                fw.write(TextUtils.FormatObject(uiUp.getValue()));
                fw.write(System.lineSeparator());
            }

            fw.write("============================================================");
            fw.write(System.lineSeparator());
        }
        catch (IOException e) {
            // Write errors go to standard error instead of the logger.
            System.err.println("An error occurred while appending to the file: " + e.getMessage());
        }
    }
    
    /**
     * Calls a method on a component bean of the design by reflection
     */
    public Object remoteFunctionCall(String beanName,String functionName, Object[] args) 
            throws InvalidArgumentException, NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        
        // The component is found by name in the current design, so a call made after a refresh
        // reaches the new design's bean.
        DesignComponent comp = this.design.getComponentFromName(beanName);
        
        if(comp == null) {
            throw new InvalidArgumentException("No component named " + beanName + " in design");
        }
        
        //get the argument types from the arguments
        Class<?>[] funcArgsType = new Class[args.length];
        
        // Parameter types are the runtime classes of the arguments, and getMethod needs an exact
        // match among public methods: an Integer argument finds a method taking Integer but not
        // one taking int. A null argument throws NullPointerException here.
        for(int i = 0; i < args.length; i++) {
            funcArgsType[i] = args[i].getClass();
        }
        
        Method func = comp.getGAppBean().getClass().getMethod(functionName, funcArgsType);
     
        // An exception thrown by the called method reaches the caller wrapped in
        // InvocationTargetException, and the success line is logged only after a normal return.
        Object retval = func.invoke(comp.getGAppBean(), args);        
        logger.info("Performed remote call {}:{}", beanName, functionName);
        
        return retval;
    }

    /**
     * Gets the logger being used
     * 
     * @return the logger
     */
    public Logger getLogger() {
        return logger;
    }

    /**
     * Starts the application after the startup delay.
     * 
     * Application can still be refreshed while starting up.
     */
    public void startEngine() {
        // Runs on the calling thread, so main blocks here through the startup delay or the tag
        // wait.
        try {
            processStartupDelay();
            startThreads();
        }
        finally {
            //if startup threw an exception, avoid being stuck in starting mode
            synchronized (this) {
                starting = false;
                notifyAll();
            }
        }
    }

    
    //entry point for the App
    public static void main(String[] args) {
        //expecting one arg which is the AppFile to run
        if (args.length < 1) {
            System.out.println("Missing Application Path Argument");
            System.exit(1);
        }
        
        File appFile = new File(args[0]);
        
        // The path is accepted if it exists as given or if PlatformSettings reports an application
        // file for it.
        if (!appFile.exists() && !PlatformSettings.ApplicationFileExists(appFile)) {
            System.out.println("Application Path " + appFile.getAbsolutePath() + " doesn't exists");
            System.exit(1);            
        }
        
        //start the app
        try {
            // The constructor loads the design and starts the control thread; the engine is
            // registered with RuntimeApp before its design threads start.
            currentEngine = new GAppEngine(args[0]);
            RuntimeApp.setRunningApp(currentEngine);
            currentEngine.startEngine();
        }
        catch (Exception ex) {
            System.out.println("Error starting application " + new File(args[0]).getAbsolutePath());            
            ex.printStackTrace(System.err);
            System.exit(1);
        }
        
        //we listen for exit
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
            String line;

            // A line reading "exit", in any letter case and with surrounding spaces, starts a
            // shutdown; the loop ends when standard input closes, and read errors are ignored.
            while ((line = reader.readLine()) != null) {
                if (line.trim().equalsIgnoreCase("exit")) {
                    currentEngine.shutdown();
                }
            }      
        } catch (Exception e) {
            
        }
    }
}
