/*
 * Drives the periodic keep-alive with a java.util.Timer. start() first calls stop(), so any
 * earlier timer and task are cancelled before a new pair is made. The task first runs one second
 * after start() and then repeats at the period looked up for state 1. stop() clears both
 * references and resets the state to 0, which KeepAliveTask checks on every tick.
 */
package com.priralio.rms;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public final class KeepAliveTimer {
    private static String logTag = "RMS";
    private final int minDelay = 0;
    private final int interval = 5000;
    // rows of {state, period in ms}; a state of 100 ends the table
    private final int[][] intervalTable = new int[][]{new int[]{1, 5000}, new int[]{100, 0}};
    private int state = 0;
    private Timer timer = null;
    private TimerTask task = null;

    KeepAliveTimer() {
        this.state = 0;
    }

    /**
     * Walks the table rows until it finds state 1 or reaches the 100 end marker. With the current
     * table the first row matches, so it returns 5000. If no row matches before the marker, it
     * returns 0, and Timer.schedule would reject that as a period.
     */
    private int lookupInterval() {
        int result = 0;
        for (int index = 0; index < 100; index++) {
            if (this.intervalTable[index][0] != 100) {
                if (this.intervalTable[index][0] == 1) {
                    result = this.intervalTable[index][1];
                    break;
                }
            } else {
                break;
            }
        }
        return result;
    }

    public final int getState() {
        return this.state;
    }

    public final void start() {
        stop();
        this.state = 1;
        this.timer = new Timer();
        this.task = new KeepAliveTask(this);
        // Delay is 1000 ms and the period comes from the lookup, 5000 ms with this table.
        this.timer.schedule(this.task, 1000L, lookupInterval());
        Log.i(logTag, "timer was set. 1, " + lookupInterval());
    }

    public final void stop() {
        Log.i(logTag, "timer off. " + this.state);
        if (this.timer != null) {
            this.timer.cancel();
        }
        if (this.task != null) {
            this.task.cancel();
        }
        this.timer = null;
        this.task = null;
        this.state = 0;
    }
}
