/*
 * When run, checks whether a mirror-chat connection came up and, if none did, shows a
 * connection-failed alert and stops the controller.
 */
package com.priralio.rms;

final class ConnectionTimeoutTask implements Runnable {
    final MirrorChatController owner;
    final RmsService service;

    ConnectionTimeoutTask(MirrorChatController mirrorChatController, RmsService rmsService) {
        this.owner = mirrorChatController;
        this.service = rmsService;
    }

    @Override
    public final void run() {
        // Success means RMS is connected, or a connection is available and a mirror session
        // already exists; either case leaves everything running.
        if (this.owner.service.isRmsConnected() || (this.owner.service.isConnectionAvailable() && this.owner.service.mirrorSession != null)) {
            SafeLog.info(RmsService.TAG, "[MirrorChat] start Timeout!! RmsConnected or ready.....");
            return;
        }
        SafeLog.info(RmsService.TAG, "[MirrorChat] start Timeout!! stop.....");
        this.owner.service.showAlertMessage(R.string.alertDlg_msg_connectionFailed);
        this.owner.stop();
    }
}
