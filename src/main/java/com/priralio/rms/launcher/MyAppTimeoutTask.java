/*
 * DelayedTask bound to one RmsMyAppView; the handler goes to the DelayedTask constructor, and run
 * only calls returnToIcon.
 */
package com.priralio.rms.launcher;

import android.os.Handler;

final class MyAppTimeoutTask extends DelayedTask {
    final RmsMyAppView owner;

    MyAppTimeoutTask(RmsMyAppView rmsmyappview, Handler handler)
    {
        super(handler);
        owner = rmsmyappview;
    }

    /**
     * When the task runs, the owning view goes back to its icon.
     */
    @Override
    public final void run()
    {
        owner.returnToIcon();
    }
}
