/*
 * Saves the switch state under the "alert viewer audio" key through RmsApplication.putDefaultInt.
 * The value is inverted: checked is stored as 0 and unchecked as 1.
 */
package com.priralio.rms.launcher;

import android.widget.CompoundButton;

import com.priralio.rms.RmsApplication;

final class AlertViewerAudioToggleListener implements CompoundButton.OnCheckedChangeListener {

    final CallAlertDialogHelper popupBuilder;

    AlertViewerAudioToggleListener(CallAlertDialogHelper helper) {
        super();
        this.popupBuilder = helper;
    }

    public final void onCheckedChanged(CompoundButton paramCompoundButton,
            boolean isChecked) {
        RmsApplication.putDefaultInt("alert viewer audio", isChecked ? 0
                : 1);
    }
}
