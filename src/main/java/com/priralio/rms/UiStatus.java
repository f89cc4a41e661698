/*
 * Plain enum of five UI status values with no fields or behavior.
 */
package com.priralio.rms;

public enum UiStatus {
    READY,
    CONNECT,
    CONNECT_INPUT,
    PAUSE,
    DISCONNECT
}
