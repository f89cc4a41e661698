/*
 * Single callback run when a popup timer's delayed message fires.
 */
package com.priralio.rms.launcher;

interface TimeoutCallback {
    public void onTimeout();
}
