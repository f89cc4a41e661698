package com.priralio.rms;

/**
 * A shown session dialog: start() closes it, getEventType() tells which event it shows.
 */
public interface SessionHandler {
    void start();

    SessionEvent getEventType();
}
