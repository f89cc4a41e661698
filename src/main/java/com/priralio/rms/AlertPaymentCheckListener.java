/*
 * Stores the "alert payment" preference when its checkbox changes, in the service's default shared
 * preferences. Checked maps to 0 and unchecked to 1.
 */
package com.priralio.rms;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;

final class AlertPaymentCheckListener implements CompoundButton.OnCheckedChangeListener {
    final AlertDialogController dialog;

    AlertPaymentCheckListener(AlertDialogController dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RmsService.getInstance()).edit();
        if(checked) {
            editor.putInt("alert payment", 0);
        } else {
            editor.putInt("alert payment", 1);
        }

        // commit is synchronous, so the stored value is in place when the listener returns.
        editor.commit();
    }
}
