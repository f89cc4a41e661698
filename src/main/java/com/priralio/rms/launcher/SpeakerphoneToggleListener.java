/*
 * Restarts the popup timer on any switch change. Only the R.id.switch_speakerphone switch also
 * passes its new checked state to the service's speakerphone mode; a switch with any other id just
 * restarts the timer.
 */
package com.priralio.rms.launcher;

import android.widget.CompoundButton;

import com.priralio.rms.R;

final class SpeakerphoneToggleListener implements CompoundButton.OnCheckedChangeListener {

    final CallAlertDialogHelper popupBuilder;
    final PopupTimer timer;

    SpeakerphoneToggleListener(CallAlertDialogHelper helper,
            PopupTimer paramPopupTimer) {
        super();
        this.popupBuilder = helper;
        this.timer = paramPopupTimer;
    }

    public final void onCheckedChanged(CompoundButton paramCompoundButton,
            boolean isChecked) {
        this.timer.restartTimer();
        switch (paramCompoundButton.getId()) {
        case R.id.switch_speakerphone:
            this.popupBuilder.service.setSpeakerPhoneMode(isChecked);
            break;
        default:
            break;
        }
    }
}
