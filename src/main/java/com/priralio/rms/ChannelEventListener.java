/*
 * Callback through which a channel reports a failure to whoever registered it.
 */
package com.priralio.rms;

public abstract interface ChannelEventListener {
    public abstract void onChannelException();
}
