/*
 * Holds one activity in a static field and uses its power service to turn the screen on briefly.
 */
package com.priralio.rms;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;

/**
 * Turns the screen on for a few seconds so that an incoming request is seen.
 */
final class ScreenWaker {
    private static final long WAKE_MS = 5000;
    private static Activity activity;

    private ScreenWaker() {
    }

    static void setActivity(Activity a) {
        activity = a;
    }

    /**
     * Does nothing until setActivity has stored an activity; the timed acquire releases the bright
     * lock by itself after WAKE_MS, so no release call is needed.
     */
    @SuppressWarnings("deprecation")
    static void wake() {
        if (activity == null)
            return;
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        if (pm != null)
            pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "RMS:wake").acquire(WAKE_MS);
    }
}
