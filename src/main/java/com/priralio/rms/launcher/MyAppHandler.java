/*
 * A Handler tied to an RmsMyAppView that passes every message straight to the base Handler, with
 * no handling of its own.
 */
package com.priralio.rms.launcher;

import android.os.Handler;
import android.os.Message;

final class MyAppHandler extends Handler {
    final RmsMyAppView owner;

    MyAppHandler(RmsMyAppView rmsmyappview)
    {
        super();
        owner = rmsmyappview;
    }

    @Override
    public final void handleMessage(Message message)
    {
        super.handleMessage(message);
    }
}
