/*
 * Runnable that deletes the channel types held in the owner's pendingDelChannelData, then clears
 * that field even when deletion throws, so a later DELCHANNEL can be queued again.
 */
package com.priralio.rms;

import android.util.Log;

final class DelChannelTask implements Runnable {

    final RmsMessageHandler owner;

    DelChannelTask(RmsMessageHandler rmsHandler) {
        owner = rmsHandler;
    }

    @Override
    public final void run() {
        try {
            Log.i(RmsMessageHandler.TAG, "run delchannel.");
            owner.handleChannelRequest(false, false, owner.pendingDelChannelData);
            owner.pendingDelChannelData = null;
        } catch (Exception exception) {
            owner.pendingDelChannelData = null;
            exception.printStackTrace();
        }
    }
}
