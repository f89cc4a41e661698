package com.priralio.rms;

/**
 * Refreshes channels, then targets, once a delayed removal has settled.
 */
final class RefreshServiceTask implements Runnable {

    final RmsMessageHandler owner;

    RefreshServiceTask(RmsMessageHandler rmsHandler) {
        owner = rmsHandler;
    }

    @Override
    public final void run() {
        owner.service.updateChannels();
        owner.service.updateTargets();
    }
}
