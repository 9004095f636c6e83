/*
 * Stand-in for the process manager's interface to the applications of one type. The process
 * manager can't be had here: it reads what ProcessManagerCalls keeps in files.
 */
package com.norsavia.processmanager.client;

import java.io.File;
import java.io.IOException;

public class ProcessManagerInterface {

    private final String appType;

    public ProcessManagerInterface(String appType) {
        this.appType = appType;
    }

    /**
     * @return the data the application set, or null when none was set or its process has ended
     */
    public byte[] getApplicationData(File appPath) throws IOException {
        return ProcessManagerCalls.getApplicationData(appType, appPath.getAbsolutePath());
    }

    public void shutdownApplication(File appPath) throws IOException {
        ProcessManagerCalls.stopApplication(appType, appPath.getAbsolutePath());
    }
}
