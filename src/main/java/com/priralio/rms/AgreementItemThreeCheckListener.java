/*
 * Keeps bit 2 of the service's agreementFlags in step with the third agreement checkbox. Starting
 * from 0, ticking all three items with the sibling listeners gives 1 | 2 | 4 = 7.
 */
package com.priralio.rms;

import android.widget.CompoundButton;

final class AgreementItemThreeCheckListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * Each toggle reads and writes agreementFlags through this controller's service, so the result
     * always reflects the other two bits as they stand.
     */
    final AlertDialogController dialog;

    AgreementItemThreeCheckListener(AlertDialogController dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        if(checked) {
            // Sets or clears only bit 2, because -5 equals ~4. For example, flags 7 becomes 3 when
            // unchecked.
            this.dialog.service.agreementFlags = this.dialog.service.agreementFlags | 4;
        } else {
            this.dialog.service.agreementFlags = this.dialog.service.agreementFlags & -5;
        }
    }
}
