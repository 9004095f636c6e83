/*
 * Compiles a batch of Java sources held as strings with the system compiler. Every class file the
 * compiler writes goes into an in-memory byte stream instead of to disk. Only when the whole batch
 * compiles are the bytes copied into the static map, keyed by binary class name; a failed batch
 * leaves that map as it was. reset empties the map.
 */
package com.norsavia.utils.dyncompiler;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * Compiles java sources in memory with the JDK's compiler and keeps the compiled classes
 */
public class DynamicCompiler {

    /**
     * The map is concurrent because it is static and may be filled and cleared from different
     * threads. A later compile of the same class name replaces its bytes.
     */
    private static final Map<String, byte[]> compiledClasses = new ConcurrentHashMap<>();

    /**
     * Compiles the sources together
     *
     * @param sources the source of each class by its full class name
     * @return how many sources were compiled
     * @throws Exception when the sources do not compile
     */
    public static int precompile(Map<String, String> sources) throws Exception {
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler == null) {
            // getSystemJavaCompiler returns null when the running Java has no compiler.
            throw new Exception("No java compiler available; a JDK is needed");
        }

        ArrayList<JavaFileObject> units = new ArrayList<>();
        for (Map.Entry<String, String> source : sources.entrySet()) {
            units.add(new SimpleJavaFileObject(URI.create("string:///" + source.getKey().replace('.', '/') + ".java"), JavaFileObject.Kind.SOURCE) {
                @Override
                public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                    return source.getValue();
                }
            });
        }

        HashMap<String, ByteArrayOutputStream> output = new HashMap<>();
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        StandardJavaFileManager standardManager = compiler.getStandardFileManager(diagnostics, null, null);

        try (ForwardingJavaFileManager<StandardJavaFileManager> fileManager = new ForwardingJavaFileManager<>(standardManager) {
            @Override
            public JavaFileObject getJavaFileForOutput(Location location, String className, JavaFileObject.Kind kind, FileObject sibling) {
                return new SimpleJavaFileObject(URI.create("bytes:///" + className.replace('.', '/') + kind.extension), kind) {
                    @Override
                    public OutputStream openOutputStream() {
                        // Called once for each class file written, nested and anonymous classes
                        // included, so com.acme.Pump can also yield an entry for com.acme.Pump$1.
                        return output.computeIfAbsent(className, (name) -> new ByteArrayOutputStream());
                    }
                };
            }
        }) {
            if (!compiler.getTask(null, fileManager, diagnostics, null, null, units).call()) {
                throw new Exception("Compile failed: " + diagnostics.getDiagnostics());
            }
        }

        output.forEach((className, bytes) -> compiledClasses.put(className, bytes.toByteArray()));
        // The count is of sources, not of the classes they produced.
        return units.size();
    }

    /**
     * Drops the classes compiled so far
     */
    public static void reset() {
        compiledClasses.clear();
    }
}
