/*
 * Restarts the popup timer on each click, so any tap on the bound view pushes the dialog's timeout
 * back a full interval.
 */
package com.priralio.rms.launcher;

import android.view.View;

final class RestartTimerClickListener implements View.OnClickListener {

    final CallAlertDialogHelper popupBuilder;
    final PopupTimer timer;

    RestartTimerClickListener(CallAlertDialogHelper helper,
            PopupTimer paramPopupTimer) {
        super();
        this.popupBuilder = helper;
        this.timer = paramPopupTimer;
    }

    public final void onClick(View paramView) {
        this.timer.restartTimer();
    }
}
