/*
 * Entry point for reaching a running application by its path: one call returns its remote
 * interface, the other a live data subscription.
 */
package com.norsavia.design.runtime;

import java.io.File;

/**
 * Gives the remote interfaces and live data subscriptions of running applications
 */
public interface IAppRemoteInterfaceFactory {

    IAppRemoteInterface getAppRemoteInterface(File appPath);

    ILiveDataSubscription createLiveDataSubscription(File appPath, LiveDataSubscriptionInfo[] subscriptions, ILiveDataSubscriber listener);
}
