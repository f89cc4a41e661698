/*
 * Ends any reconnect attempt, then shows the reconnect notice. NoticeManager.show maps RECONNECT
 * to the RECONNECT alert dialog, whose OK answer in onAlertDialogResult starts the connection
 * again.
 */
package com.priralio.rms;

final class ReconnectNoticeTask implements Runnable {
    final RmsUi ui;

    ReconnectNoticeTask(RmsUi rmsUi) {
        ui = rmsUi;
    }

    @Override
    public final void run() {
        // Runs 6 s after a disconnect whose error notice was deferred. The reconnect manager is
        // stopped before the notice appears.
        ui.service.reconnectManager.stop();
        ui.service.noticeManager.show(NoticeType.RECONNECT);
    }
}
