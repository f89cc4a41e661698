/*
 * Holds a strong reference to the controller until it runs, and sends event 5 on every run, so
 * posting it twice sends the event twice.
 */
package com.priralio.rms;

/**
 * Runnable wrapper so sendEvent(5) can be posted and run later.
 */
final class MirrorChatRestartTask implements Runnable {
    final MirrorChatController owner;

    MirrorChatRestartTask(MirrorChatController mirrorChatController) {
        this.owner = mirrorChatController;
    }

    @Override
    public final void run() {
        this.owner.sendEvent(5);
    }
}
