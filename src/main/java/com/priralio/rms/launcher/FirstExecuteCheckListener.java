/*
 * Copies the first-run checkbox into the "first excute" preference on every change. A ticked box
 * stores 0 and an unticked one stores 1, and each change is logged under the helper's tag.
 */
package com.priralio.rms.launcher;

import android.util.Log;
import android.widget.CompoundButton;

import com.priralio.rms.RmsApplication;

final class FirstExecuteCheckListener implements android.widget.CompoundButton.OnCheckedChangeListener {
    final CallAlertDialogHelper dialog;

    FirstExecuteCheckListener(CallAlertDialogHelper callalertdialoghelper)
    {
        super();
        dialog = callalertdialoghelper;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundbutton, boolean flag)
    {
        Log.d(CallAlertDialogHelper.logTag, "onCheckedChanged");
        int i;
        if (flag)
        {
            i = 0;
        } else
        {
            i = 1;
        }
        RmsApplication.putDefaultInt("first excute", i);
    }
}
