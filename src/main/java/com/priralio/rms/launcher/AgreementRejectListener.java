/*
 * Handles the reject button of the user agreement dialog. It always reports a false result for the
 * helper's event type, and shows the refusal toast first only when the service reports no
 * connection available.
 */
package com.priralio.rms.launcher;

import android.view.View;
import android.widget.Toast;

import com.priralio.rms.R;

final class AgreementRejectListener implements android.view.View.OnClickListener {
    final CallAlertDialogHelper dialog;

    AgreementRejectListener(CallAlertDialogHelper callalertdialoghelper)
    {
        super();
        dialog = callalertdialoghelper;
    }

    @Override
    public final void onClick(View view)
    {
        if (!dialog.service.isConnectionAvailable())
        {
            Toast.makeText(dialog.service, R.string.agree_no, Toast.LENGTH_SHORT).show();
        }
        dialog.service.onAlertDialogResult(dialog.type, false, null);
    }
}
