package com.priralio.rms;

/**
 * Marks the objects that take RmsService events (service modes, dialogs, the viewer).
 */
public interface RmsListener {
}
