/*
 * Callbacks that deliver the execution paths of a running application's threads, keyed by the
 * application's path, and report when the connection closes.
 */
package com.norsavia.design.runtime;

import java.io.File;

/**
 * Receives the connections the threads of a running application ran
 */
public interface IAppExecutionPathListener {

    void appExecPathReceived(File appPath, ThreadExecutionPath[] paths);

    void appExecPathConnectionClosed();
}
