/*
 * Base for a Runnable that posts itself on the given Handler after a delay, 10000 ms by default.
 * schedule() clears any pending post first, so repeated calls push the run back instead of queuing
 * several.
 */
package com.priralio.rms.launcher;

import android.os.Handler;

abstract class DelayedTask implements Runnable {

    protected Handler handler;
    protected long delayMillis;

    DelayedTask(Handler paramHandler) {
        this.handler = paramHandler;
        this.delayMillis = 10000L;
    }

    protected final void schedule() {
        this.handler.removeCallbacks(this);
        this.handler.postDelayed(this, this.delayMillis);
    }

    protected final void cancel() {
        this.handler.removeCallbacks(this);
    }
}
