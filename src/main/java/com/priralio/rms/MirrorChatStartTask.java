/*
 * The flag and number are captured at construction, so a later start uses the values given then
 * even if the caller changes its own variables. Each run repeats the same start call.
 */
package com.priralio.rms;

/**
 * Holds the start arguments so MirrorChatController.start can run later, on whichever thread runs
 * this task.
 */
final class MirrorChatStartTask implements Runnable {
    final MirrorChatController owner;
    final boolean withMessage;
    /**
     * Passed to start as is; this class does not check it.
     */
    final String phoneNumber;

    MirrorChatStartTask(MirrorChatController mirrorChatController, boolean withMessage, String phoneNumber) {
        this.owner = mirrorChatController;
        this.withMessage = withMessage;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public final void run() {
        this.owner.start(this.withMessage, this.phoneNumber);
    }
}
