package com.priralio.rms;

/**
 * Setup events from ConnectionThread; the thread passes itself with the start, made and
 * server-error events.
 */
public interface ConnectionStateListener {

    public abstract void onConnectionAvailable();

    public abstract void onConnectionFail(int i);

    public abstract void onConnectionMade(ConnectionThread connectionthread);

    public abstract void onConnectionStart(ConnectionThread connectionthread);

    public abstract void onServerError(ConnectionThread connectionthread);
}
