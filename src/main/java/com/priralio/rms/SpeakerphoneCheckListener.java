/*
 * Passes a switch's checked state to the service's speakerphone mode through the dialog's service.
 * Only the switch_speakerphone id does this; any other id is ignored.
 */
package com.priralio.rms;

import android.widget.CompoundButton;

final class SpeakerphoneCheckListener implements CompoundButton.OnCheckedChangeListener {
    final AlertDialogController dialog;

    SpeakerphoneCheckListener(AlertDialogController dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        switch(button.getId()) {
        case R.id.switch_speakerphone:
            this.dialog.service.setSpeakerPhoneMode(checked);
        default:
        }
    }
}
