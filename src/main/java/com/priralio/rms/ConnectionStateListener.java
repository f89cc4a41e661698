/*
 * Receives the stages of establishing a connection: availability, start and completion with the
 * ConnectionThread involved, failure with a reason code, and server errors.
 */
package com.priralio.rms;

public interface ConnectionStateListener {

    public abstract void onConnectionAvailable();

    public abstract void onConnectionFail(int reasonCode);

    public abstract void onConnectionMade(ConnectionThread thread);

    public abstract void onConnectionStart(ConnectionThread thread);

    public abstract void onServerError(ConnectionThread thread);
}
