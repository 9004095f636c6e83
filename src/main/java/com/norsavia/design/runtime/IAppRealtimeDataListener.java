/*
 * Callbacks told when new live data arrives for an application path and when that data connection
 * closes.
 */
package com.norsavia.design.runtime;

import java.io.File;

/**
 * Receives the live data of a running application; the values are in remote.getAppLiveData()
 */
public interface IAppRealtimeDataListener {

    void realtimeDataReceived(File appPath, IAppRemoteInterface remote);

    void realtimeDataConnectionClosed();
}
