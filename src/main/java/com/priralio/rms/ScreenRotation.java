/*
 * Enumerates the four host and remote orientation pairs, plus an unset value.
 */
package com.priralio.rms;

/**
 * Host and remote orientation as one pair (PORTLAND: host portrait, remote landscape). NONE until
 * computed.
 */
public enum ScreenRotation {
    NONE,
    PORTPORT,
    PORTLAND,
    LANDPORT,
    LANDLAND
}
