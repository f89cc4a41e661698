/*
 * Posted 500 ms after a disconnect that happened during a video call. It logs whether the service
 * still reports a video call when it runs.
 */
package com.priralio.rms;

import android.util.Log;

final class DisconnectLogTask implements Runnable {
    final RmsUi ui;

    DisconnectLogTask(RmsUi rmsUi) {
        ui = rmsUi;
    }

    @Override
    public final void run() {
        boolean isVideoCall = ui.service.isVideoCall();
        Log.i("RMS", String.format("disconnected: isVideoCall:%b", new Object[]{isVideoCall}));
    }
}
