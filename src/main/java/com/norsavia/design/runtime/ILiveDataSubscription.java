/*
 * Handle that the caller starts once it is set up and closes, as a Closeable, to stop it.
 */
package com.norsavia.design.runtime;

import java.io.Closeable;

/**
 * A live data subscription; updates are delivered between start and close
 */
public interface ILiveDataSubscription extends Closeable {

    void start();
}
