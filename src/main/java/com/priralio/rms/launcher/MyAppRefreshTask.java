package com.priralio.rms.launcher;

import android.os.Handler;

final class MyAppRefreshTask extends DelayedTask {
    final RmsMyAppView owner;

    MyAppRefreshTask(RmsMyAppView rmsmyappview, Handler handler)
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
