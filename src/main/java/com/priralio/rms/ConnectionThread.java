/*
 * Base for a thread that establishes a Connection and reports its progress to the single
 * ConnectionStateListener given at construction. Each notify method passes this thread, or the
 * failure status, to the matching listener callback and does nothing when the listener is null.
 * notifyConnectionFail and notifyMade are not final, so subclasses may change how failure and
 * completion are reported.
 */
package com.priralio.rms;

public abstract class ConnectionThread extends Thread {

    private ConnectionStateListener listener;

    protected ConnectionThread(ConnectionStateListener listener) {
        super();
        this.listener = listener;
    }

    protected abstract Connection getConnection();

    protected void notifyConnectionFail(int status) {
        if (listener != null)
            listener.onConnectionFail(status);
    }

    protected final void notifyServerError() {
        if (listener != null)
            listener.onServerError(this);
    }

    protected final void notifyStart() {
        if (listener != null)
            listener.onConnectionStart(this);
    }

    protected final void notifyAvailable() {
        if (listener != null)
            listener.onConnectionAvailable();
    }

    protected void notifyMade() {
        if (listener != null)
            listener.onConnectionMade(this);
    }
}
