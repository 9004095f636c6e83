/*
 * Callback receiving a thread name together with its batch of live-data updates.
 */
package com.norsavia.rtengine.remote;

public interface ILiveDataSubscriptionListener {
    void dataUpdated(String updateThread, LiveDataUpdate[] updates);
}
