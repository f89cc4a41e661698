/*
 * Stores the "first excute" preference when its checkbox changes, in the service's default shared
 * preferences. Checked maps to 0 and unchecked to 1.
 */
package com.priralio.rms;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;

final class FirstExecuteCheckListener implements CompoundButton.OnCheckedChangeListener {
    final AlertDialogController dialog;

    FirstExecuteCheckListener(AlertDialogController dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RmsService.getInstance()).edit();
        if(checked) {
            editor.putInt("first excute", 0);
        } else {
            editor.putInt("first excute", 1);
        }

        // commit is synchronous, so the value is saved before the listener returns.
        editor.commit();
    }
}
