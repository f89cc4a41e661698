/*
 * Runnable that replays the owner's stored add-channel data as a forced add, so
 * handleChannelRequest skips its busy check.
 */
package com.priralio.rms;

final class AcceptPendingChannelTask implements Runnable {

    final RmsMessageHandler owner;

    AcceptPendingChannelTask(RmsMessageHandler rmsHandler) {
        owner = rmsHandler;
    }

    @Override
    public final void run() {
        owner.handleChannelRequest(true, true, owner.pendingAddChannelData);
    }
}
