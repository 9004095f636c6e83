/*
 * Callback that receives, for each update thread name, the variable values a subscription asked
 * for.
 */
package com.norsavia.design.runtime;

import com.norsavia.design.runtime.data.ILiveData;

/**
 * Receives the subscribed variables each time their update thread completes a cycle
 */
public interface ILiveDataSubscriber {

    void dataUpdated(String updateThread, ILiveData[] updates);
}
