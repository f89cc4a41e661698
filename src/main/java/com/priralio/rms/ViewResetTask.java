/*
 * Refreshes the launcher's current view. RmsUi.scheduleUiRefresh posts it to the handler.
 */
package com.priralio.rms;

final class ViewResetTask implements Runnable {
    final RmsUi ui;

    ViewResetTask(RmsUi rmsUi) {
        ui = rmsUi;
    }

    @Override
    public final void run() {
        ui.service.launcher.refreshCurrent();
    }
}
