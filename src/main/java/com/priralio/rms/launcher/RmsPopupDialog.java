/*
 * Wraps an AlertDialog and turns its click, cancel and dismiss events into a call to the service's
 * onAlertDialogResult, passing the helper's type and channel. The resultSent flag limits this to
 * at most one report: close sets it before dismissing, onClick sets it when it reports, and
 * onDismiss returns early once it is set. setDialog must run before any dialog event, because
 * onCancel and onClick use the stored dialog.
 */
package com.priralio.rms.launcher;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.priralio.rms.SessionEvent;
import com.priralio.rms.SessionDialog;

public abstract class RmsPopupDialog implements DialogInterface.OnCancelListener,
        DialogInterface.OnClickListener, DialogInterface.OnDismissListener,
        SessionDialog {

    final CallAlertDialogHelper popupBuilder;
    private AlertDialog alertDialog;
    private boolean cancelled;
    private boolean resultSent;

    protected RmsPopupDialog(CallAlertDialogHelper paramRmsPopupBuilder) {
        this.popupBuilder = paramRmsPopupBuilder;
        this.alertDialog = null;
        this.cancelled = false;
        this.resultSent = false;
    }

    /**
     * Marking the result as sent and detaching both listeners before dismissing means a close from
     * code reports nothing to the service.
     */
    public final void close() {
        this.resultSent = true;

        if (this.alertDialog != null) {
            this.alertDialog.setOnCancelListener(null);
            this.alertDialog.setOnDismissListener(null);
            this.alertDialog.dismiss();
        }
    }

    final void setDialog(AlertDialog paramAlertDialog) {
        this.alertDialog = paramAlertDialog;
        this.alertDialog.setOnCancelListener(this);
        this.alertDialog.setOnDismissListener(this);
    }

    public final SessionEvent getEventType() {
        return this.popupBuilder.getType();
    }

    public void onCancel(DialogInterface paramDialogInterface) {
        Log.i(CallAlertDialogHelper.logTag, "RmsPopupBuilder.RmsPopupDialog.onCancel");
        this.cancelled = true;
        this.alertDialog.setOnDismissListener(null);
    }

    public void onClick(DialogInterface paramDialogInterface, int which) {
    	boolean ok = true;
        Log.i(CallAlertDialogHelper.logTag, "RmsPopupBuilder.RmsPopupDialog.onClick ok=" + (
                which != DialogInterface.BUTTON_NEGATIVE));
        
        // With the dismiss listener detached, a later dismissal cannot reach onDismiss and report
        // a second time.
        this.alertDialog.setOnDismissListener(null);

        // A null service sends nothing and leaves resultSent false.
        if ((this.popupBuilder.service != null) && (!resultSent)) {
            resultSent = true;

            // Only BUTTON_NEGATIVE reports false; positive and neutral buttons report true.
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                ok = false;
            }
            this.popupBuilder.service
                    .onAlertDialogResult(
                            this.popupBuilder.type, ok,
                            this.popupBuilder.channel);
        }
    }

    public void onDismiss(DialogInterface paramDialogInterface) {
        boolean ok = false;
        Log.i(CallAlertDialogHelper.logTag, "RmsPopupBuilder.RmsPopupDialog.onDismiss");
        if ((this.popupBuilder.service == null) || (resultSent)) {
            return;
        }

        // Only a CANCEL-type dialog that was not cancelled reports true. Any other button type, or
        // a cancelled dialog, reports false.
        switch (popupBuilder.params.buttonType) {
        default:
        	break;
        case CANCEL:
        	if(!this.cancelled){
        		ok = true;
        	}
        }
        this.popupBuilder.service
                .onAlertDialogResult(this.popupBuilder.type,
                        ok, this.popupBuilder.channel);
    }
}
