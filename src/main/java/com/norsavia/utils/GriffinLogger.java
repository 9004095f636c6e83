/*
 * Sends warnings and errors to one shared log4j logger, which is the root logger until the engine
 * supplies its own.
 */
package com.norsavia.utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logs to the engine's logger once it is set, else to the root logger
 */
public class GriffinLogger {

    /**
     * The field is volatile so that a logger set by one thread is used at once by calls on every
     * other thread.
     */
    private static volatile Logger logger = LogManager.getRootLogger();

    public static void setAppEngineLogger(Logger appEngineLogger) {
        logger = appEngineLogger;
    }

    public static void warn(String message) {
        logger.warn(message);
    }

    public static void warn(String message, Throwable ex) {
        logger.warn(message, ex);
    }

    public static void error(String message, Throwable ex) {
        logger.error(message, ex);
    }
}
