/*
 * Keeps bit 0 of the service's agreementFlags in step with the first agreement checkbox. With the
 * two sibling listeners on bits 1 and 2, all three checks share one int and each listener changes
 * only its own bit.
 */
package com.priralio.rms;

import android.widget.CompoundButton;

final class AgreementItemOneCheckListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * The controller whose service holds the shared flags; each change is written straight to it,
     * with no local copy.
     */
    final AlertDialogController dialog;

    AgreementItemOneCheckListener(AlertDialogController dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        if(checked) {
            // Sets or clears only bit 0, because -2 equals ~1. For example, flags 7 becomes 6 when
            // unchecked.
            this.dialog.service.agreementFlags = this.dialog.service.agreementFlags | 1;
        } else {
            this.dialog.service.agreementFlags = this.dialog.service.agreementFlags & -2;
        }
    }
}
