/*
 * Keeps bit 1 of the service's agreementFlags in step with the second agreement checkbox. The
 * other two item listeners own bits 0 and 2, so a toggle here leaves their choices untouched.
 */
package com.priralio.rms;

import android.widget.CompoundButton;

final class AgreementItemTwoCheckListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * The controller through which the service's flags are read and written on every toggle.
     */
    final AlertDialogController dialog;

    AgreementItemTwoCheckListener(AlertDialogController dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        if(checked) {
            // Sets or clears only bit 1, because -3 equals ~2. For example, flags 7 becomes 5 when
            // unchecked.
            this.dialog.service.agreementFlags = this.dialog.service.agreementFlags | 2;
        } else {
            this.dialog.service.agreementFlags = this.dialog.service.agreementFlags & -3;
        }
    }
}
