package com.priralio.rms;

/**
 * Runnable wrapper so sendEvent(5) can be posted and run later.
 */
final class ModeSwitchTask implements Runnable {
    final MirrorChatController owner;

    ModeSwitchTask(MirrorChatController mirrorChatController) {
        this.owner = mirrorChatController;
    }

    @Override
    public final void run() {
        this.owner.sendEvent(5);
    }
}
