/*
 * Process-wide holder that is null until setRunningApp is called; the volatile field makes a value
 * set on one thread visible to the others.
 */
package com.norsavia.design.runtime;

/**
 * Holds the application running in this process
 */
public class RuntimeApp {

    private static volatile IAppEngine runningApp;

    public static void setRunningApp(IAppEngine app) {
        runningApp = app;
    }

    public static IAppEngine getRunningApp() {
        return runningApp;
    }
}
