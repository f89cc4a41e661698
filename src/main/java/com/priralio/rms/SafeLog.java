/*
 * Wraps android.util.Log so that no logging call lets a RuntimeException reach its caller.
 * Messages pass through String.valueOf, so a null message logs as "null", and any runtime failure
 * inside Log is swallowed.
 */
package com.priralio.rms;

import android.util.Log;

/**
 * Logging that never throws: callers log inside catch blocks, often with a null message.
 */
public final class SafeLog {

    private SafeLog() {
    }

    public static void info(String tag, String msg) {
        try {
            Log.i(tag, String.valueOf(msg));
        } catch (RuntimeException e) {
            // logging must not break the caller
        }
    }

    public static void error(String tag, String msg) {
        try {
            Log.e(tag, String.valueOf(msg));
        } catch (RuntimeException e) {
            // logging must not break the caller
        }
    }

    public static void debug(String tag, String msg) {
        try {
            Log.d(tag, String.valueOf(msg));
        } catch (RuntimeException e) {
            // logging must not break the caller
        }
    }

    public static void verbose(String tag, String msg) {
        try {
            Log.v(tag, String.valueOf(msg));
        } catch (RuntimeException e) {
            // logging must not break the caller
        }
    }

    /**
     * When Log itself throws, this falls back to String.valueOf(t), the throwable's toString.
     */
    public static String getStackTrace(Throwable t) {
        try {
            return Log.getStackTraceString(t);
        } catch (RuntimeException e) {
            return String.valueOf(t);
        }
    }
}
