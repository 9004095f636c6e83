/*
 * Hands out one remote interface per application path and builds live-data subscriptions.
 * Interfaces are cached only through weak references, so a path gets a fresh interface once no
 * caller holds the previous one.
 */
package com.norsavia.rtengine.remote;

import com.norsavia.design.runtime.IAppRemoteInterface;
import com.norsavia.design.runtime.IAppRemoteInterfaceFactory;
import com.norsavia.design.runtime.ILiveDataSubscriber;
import com.norsavia.design.runtime.ILiveDataSubscription;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class RemoteInterfaceFactory implements IAppRemoteInterfaceFactory
{
	/**
	 * Entries whose interface has been collected stay in the map until the same path is asked for
	 * again, when put overwrites them.
	 */
	private final HashMap<File, WeakReference<AppEngineRemoteInterface>> liveAppInterfaces
								= new HashMap<File, WeakReference<AppEngineRemoteInterface>> ();
	
	public IAppRemoteInterface getAppRemoteInterface(File appPath)
	{
		// Locking keeps two threads asking for the same path from each creating and caching a
		// separate interface.
		synchronized (this)
		{
			AppEngineRemoteInterface retval = null;
			if (liveAppInterfaces.containsKey(appPath))
			{
				// A key whose weak reference has been cleared falls through to create and cache a
				// new interface.
				if ((retval = liveAppInterfaces.get(appPath).get()) != null)
					return retval;
			}
			retval = new AppEngineRemoteInterface(appPath);
			liveAppInterfaces.put (appPath, new WeakReference<AppEngineRemoteInterface>(retval));
			return retval;
		}
	}
	
	public ILiveDataSubscription createLiveDataSubscription(File appPath, com.norsavia.design.runtime.LiveDataSubscriptionInfo[] subscriptions, ILiveDataSubscriber listener)
	{
		// Each design-side subscription info is converted into this package's
		// LiveDataSubscriptionInfo, in the same order.
		LiveDataSubscriptionInfo[] subs = new LiveDataSubscriptionInfo[subscriptions.length];
		for (int i = 0; i < subscriptions.length; ++i)
			subs[i] = new LiveDataSubscriptionInfo(subscriptions[i]);
			
		return new LiveDataSubscriberClient(appPath, subs, listener);
	}
}
