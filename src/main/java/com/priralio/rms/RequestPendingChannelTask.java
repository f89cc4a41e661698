/*
 * Runnable that replays the owner's stored channel data as an unforced add, so
 * handleChannelRequest may answer busy instead.
 */
package com.priralio.rms;

final class RequestPendingChannelTask implements Runnable {

    final RmsMessageHandler owner;

    RequestPendingChannelTask(RmsMessageHandler rmsHandler) {
        owner = rmsHandler;
    }

    @Override
    public final void run() {
        owner.handleChannelRequest(true, false, owner.pendingChannelData);
    }
}
