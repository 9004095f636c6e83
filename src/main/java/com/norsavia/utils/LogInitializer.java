/*
 * Adds a size-rolled log file for the named application and a caller-supplied appender to log4j2's
 * running root logger. It then pushes the new configuration to loggers that already exist. It may
 * be called again, because appenders with the same names are swapped rather than doubled.
 */
package com.norsavia.utils;

import com.norsavia.common.PlatformSettings;

import java.io.File;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Sets up log4j2 for an application: its log file in the application's runtime data folder and
 * the given appender, both on the root logger, beside the console.
 */
public class LogInitializer {

    private static final String MAX_LOG_FILE_SIZE = "10 MB";

    public static void initalizeLog(String appName, String pattern, int maxBackupFiles, Appender appender) {
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Configuration config = context.getConfiguration();
        String logFile = new File(PlatformSettings.GetApplicationRuntimeDataDirectory(appName), appName + ".log").getPath();

        // For an application named Pump, Pump.log rolls at 10 MB to Pump.log.1 and older backups
        // shift up, with at most maxBackupFiles kept.
        RollingFileAppender fileAppender = RollingFileAppender.newBuilder()
                .setName(appName + "-file")
                .withFileName(logFile)
                .withFilePattern(logFile + ".%i")
                .setLayout(PatternLayout.newBuilder().withPattern(pattern).withConfiguration(config).build())
                .withPolicy(SizeBasedTriggeringPolicy.createPolicy(MAX_LOG_FILE_SIZE))
                .withStrategy(DefaultRolloverStrategy.newBuilder().withMax(String.valueOf(maxBackupFiles)).withConfig(config).build())
                .setConfiguration(config)
                .build();
        // An appender built by hand must be started before it can take events.
        fileAppender.start();

        LoggerConfig root = config.getRootLogger();
        root.setLevel(Level.INFO);
        //an appender replaces the one of the same name set up before
        for (Appender added : new Appender[] {fileAppender, appender}) {
            root.removeAppender(added.getName());
            // No level or filter is given, so the appender gets every event the root logger passes
            // at INFO and above.
            root.addAppender(added, null, null);
        }
        // Without this step, loggers already handed out keep the old configuration and never reach
        // the new appenders.
        context.updateLoggers();
    }
}
