/*
 * Handles the confirm button of the user agreement dialog. It accepts only when all three
 * agreement checkboxes in the dialog's content view are ticked, then records the answer and
 * reports the result through the helper's service.
 */
package com.priralio.rms.launcher;

import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.priralio.rms.R;
import com.priralio.rms.RmsApplication;

final class AgreementConfirmListener implements android.view.View.OnClickListener {
    final CallAlertDialogHelper dialog;
    /**
     * The agreement content view that holds the checkboxes, not the view that was clicked.
     */
    final View view;

    AgreementConfirmListener(CallAlertDialogHelper dialog, View view)
    {
        super();
        this.dialog = dialog;
        this.view = view;
    }

    /**
     * A checkbox missing from the view counts as unticked, so the agreement is then refused.
     */
    private boolean isBoxChecked(int i)
    {
        boolean flag;
        CheckBox checkbox = (CheckBox)view.findViewById(i);
        flag = false;
        if (checkbox != null)
        {
            flag = checkbox.isChecked();
        }
        return flag;
    }

    @Override
    public final void onClick(View view1)
    {
        boolean flag;
        if (isBoxChecked(R.id.alert_cb1) && isBoxChecked(R.id.alert_cb2) && isBoxChecked(R.id.alert_cb3))
        {
            flag = true;
        } else
        {
            flag = false;
        }
        if (flag)
        {
            // Resets the flag the helper set to 1 when it built the dialog, then reports
            // acceptance for the helper's event type.
            RmsApplication.putDefaultInt("user agreement", 0);
            dialog.service.onAlertDialogResult(dialog.type, true, null);
            return;
        } else
        {
            // Any unticked box refuses: false is reported first, then a short toast is shown.
            dialog.service.onAlertDialogResult(dialog.type, false, null);
            Toast.makeText(dialog.service, R.string.agree_no, Toast.LENGTH_SHORT).show();
            return;
        }
    }
}
