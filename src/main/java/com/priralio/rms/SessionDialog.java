/*
 * Contract for a dialog opened for a SessionEvent, closable from outside it.
 */
package com.priralio.rms;

/**
 * A shown session dialog: close() closes it, getEventType() tells which event it shows.
 */
public interface SessionDialog {
    void close();

    SessionEvent getEventType();
}
