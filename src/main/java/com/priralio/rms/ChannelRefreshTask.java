/*
 * Runs updateChannels before updateTargets, so the UI refresh inside updateTargets follows the
 * channel set that was just opened or closed.
 */
package com.priralio.rms;

/**
 * Refreshes channels, then targets, once a delayed removal has settled.
 */
final class ChannelRefreshTask implements Runnable {

    final RmsMessageHandler owner;

    ChannelRefreshTask(RmsMessageHandler rmsHandler) {
        owner = rmsHandler;
    }

    @Override
    public final void run() {
        owner.service.updateChannels();
        owner.service.updateTargets();
    }
}
