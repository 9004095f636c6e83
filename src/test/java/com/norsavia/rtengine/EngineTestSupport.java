/*
 * Builds a GAppEngine by reflection in the order its constructor would, and writes design files in
 * the XML form that java.beans.XMLDecoder reads. It also starts, watches and ends child JVMs. The
 * engine is made with no constructor run, and its field initialisers are set by hand. Logging,
 * design loading and the control thread follow in that order, and only then may callers run
 * startEngine. The design builders return XML fragments that nest inside writeDesign.
 */
package com.norsavia.rtengine;

import com.norsavia.common.PlatformSettings;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.objenesis.ObjenesisStd;

/**
 * Starts engines behind the licence check, which the licence stand-in always refuses: the engine
 * is made without running its constructor, then the constructor's own steps after the check are
 * taken. Also writes design files and runs classes in JVMs of their own.
 */
public class EngineTestSupport {

    public static final File WORK = new File("target/engine-tests");

    public static GAppEngine startBehindLicence(File designFile) throws Exception {
        // Objenesis makes the object without running any constructor, so no field initialiser runs
        // either, and every field set below would otherwise be null, false or 0.
        GAppEngine engine = new ObjenesisStd().newInstance(GAppEngine.class);

        //field initialisers
        set(engine, "networkLogPort", -1);
        for (String map : new String[] {"doubleVariables", "doubleArrayVariables", "stringVariables", "stringArrayVariables", "threadCycleListeners", "runningThreads"}) {
            set(engine, map, new HashMap<>());
        }
        set(engine, "starting", true);
        set(engine, "threadPaths", new ConcurrentHashMap<>());
        set(engine, "executionPathClients", new AtomicInteger());
        set(engine, "variableUpdates", new ConcurrentLinkedQueue<>());

        //the constructor's steps, but for the licence check
        String appName = PlatformSettings.GetApplicationNameFromFile(designFile);
        set(engine, "designFile", designFile);
        // initLogging runs before networkLogPort is read below, so the control thread gets
        // whatever port value is left there after this call.
        call(engine, "initLogging", appName);
        set(engine, "uiUpdateLogFile", new File(PlatformSettings.GetApplicationRuntimeDataDirectory(appName), "UIUpdates.txt"));
        // Exceptions from loadDesign, such as a refused component, reach the caller wrapped in
        // InvocationTargetException because the method is called by reflection.
        call(engine, "loadDesign");
        GAppEngineControlThread controlThread = new GAppEngineControlThread(engine, designFile, engine.getLogger(), (int) get(engine, "networkLogPort"));
        set(engine, "controlThread", controlThread);
        controlThread.start();
        return engine;
    }

    /**
     * Starts the engine and waits until its threads run and its control port is published
     */
    public static GAppEngine runBehindLicence(File designFile) throws Exception {
        GAppEngine engine = startBehindLicence(designFile);
        engine.startEngine();
        // Polls for up to 10 s until runtime info for this design file is published.
        waitFor(() -> new com.norsavia.rtengine.remote.AppEngineRemoteInterface(designFile).getApplicationRuntimeInfo() != null, 10000);
        return engine;
    }

    static Object get(Object target, String field) throws Exception {
        // Looks only in the target's own class, so inherited fields are not found.
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(target);
    }

    static void set(Object target, String field, Object value) throws Exception {
        // Unlike get, this always looks the field up on GAppEngine, whatever the target is.
        Field f = GAppEngine.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    static void call(Object target, String method, Object... args) throws Exception {
        // Parameter types are the runtime classes of the arguments, so only exact matches are
        // found. For example, call(x, "m", 5) looks for m(Integer), not m(int), and a null
        // argument throws.
        Class<?>[] types = Arrays.stream(args).map(Object::getClass).toArray(Class<?>[]::new);
        Method m = GAppEngine.class.getDeclaredMethod(method, types);
        m.setAccessible(true);
        m.invoke(target, args);
    }

    public static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long until = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before the clock, so one that is already true passes at once. A
        // timeout can overshoot by one 50 ms sleep plus the time the check takes.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > until) {
                throw new AssertionError("Condition not met within " + timeoutMs + " ms");
            }
            Thread.sleep(50);
        }
    }

    //design files

    public static File writeDesign(String fileName, String... parts) throws Exception {
        // The path is made absolute so that it matches the one EngineLauncher builds with
        // getAbsoluteFile.
        File file = new File(WORK, fileName).getAbsoluteFile();
        file.getParentFile().mkdirs();
        // Each part is a property or method element applied in turn to the one decoded Design
        // object.
        Files.writeString(file.toPath(), "<java class=\"java.beans.XMLDecoder\"><object class=\"com.norsavia.design.Design\">"
                + String.join("", parts) + "</object></java>");
        return file;
    }

    public static String component(String beanClass, String name, int product, String... variables) {
        // Names and values are pasted into the XML as they are, so they must not hold markup
        // characters such as < or &.
        return "<void property=\"componentList\"><void method=\"add\"><object class=\"com.norsavia.design.DesignComponent\">"
                + "<void property=\"supportedProduct\"><int>" + product + "</int></void>"
                + "<void property=\"GAppBean\"><object class=\"" + beanClass + "\">"
                + "<void property=\"name\"><string>" + name + "</string></void>" + String.join("", variables)
                + "</object></void></object></void></void>";
    }

    public static String thread(String name, String type, long cycleMs, String... components) {
        StringBuilder names = new StringBuilder();
        for (String comp : components) {
            names.append("<string>").append(comp).append("</string>");
        }
        return "<void property=\"GAppThreads\"><void method=\"add\"><object class=\"com.norsavia.design.GAppThread\">"
                + "<void property=\"name\"><string>" + name + "</string></void>"
                + "<void property=\"executionType\"><object class=\"com.norsavia.design.GAppThread$ThreadExecutionType\" field=\"" + type + "\"/></void>"
                + "<void property=\"cycleTimeMs\"><long>" + cycleMs + "</long></void>"
                + "<void property=\"componentNames\"><array class=\"java.lang.String\">" + names + "</array></void>"
                + "</object></void></void>";
    }

    public static String variable(String method, String name, String value) {
        // For example, variable("addNumber", "row", "<double>1</double>") makes the decoder call
        // addNumber("row", 1.0) on the bean.
        return "<void method=\"" + method + "\"><string>" + name + "</string>" + value + "</void>";
    }

    public static String doubles(double... values) {
        StringBuilder xml = new StringBuilder("<array class=\"double\">");
        for (double v : values) {
            // Appending a double writes its Java text, so doubles(1, 2) holds
            // <double>1.0</double><double>2.0</double>.
            xml.append("<double>").append(v).append("</double>");
        }
        return xml.append("</array>").toString();
    }

    public static String strings(String... values) {
        StringBuilder xml = new StringBuilder("<array class=\"java.lang.String\">");
        for (String v : values) {
            xml.append("<string>").append(v).append("</string>");
        }
        return xml.append("</array>").toString();
    }

    //JVMs of their own

    public static Process startJava(File workDir, String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path")));
        for (String property : new String[] {"rtengine.home", "processmanager.dir", "memdb.dir"}) {
            // The child runs in workDir, so these paths are made absolute to mean the same files
            // as in this JVM. Each property must be set, or new File(null) throws.
            command.add("-D" + property + "=" + new File(System.getProperty(property)).getAbsolutePath());
        }
        command.add(mainClass);
        command.addAll(List.of(args));
        workDir.mkdirs();
        // Standard error is merged into standard output so that one stream read sees everything
        // the child prints.
        return new ProcessBuilder(command).directory(workDir).redirectErrorStream(true).start();
    }

    /**
     * Reads the process's output up to a line that holds text
     */
    public static void awaitLine(Process process, String text) throws Exception {
        StringBuilder line = new StringBuilder();
        // Reads one byte at a time, cast to char. Everything up to and including the matching line
        // is consumed, so finish later sees only what follows it. A last line with no newline is
        // never matched.
        for (int c = process.getInputStream().read(); c >= 0; c = process.getInputStream().read()) {
            if (c != '\n') {
                line.append((char) c);
            }
            else if (line.toString().contains(text)) {
                return;
            }
            else {
                line.setLength(0);
            }
        }
        throw new AssertionError("No line with " + text);
    }

    /**
     * @return the exit code, after the output has been read into output
     */
    public static int finish(Process process, StringBuilder output, long timeoutSeconds) throws Exception {
        // Drains the output on its own thread, so the child cannot block on a full pipe while this
        // thread waits for it to exit.
        Thread reader = new Thread(() -> {
            try {
                output.append(new String(process.getInputStream().readAllBytes()));
            }
            catch (Exception ex) {
                output.append(ex);
            }
        });
        reader.start();
        if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("Process did not end within " + timeoutSeconds + " s");
        }
        // readAllBytes returns once the child's output closes, so after the join, output holds
        // everything the child printed.
        reader.join();
        return process.exitValue();
    }
}
