/*
 * Listens for the call alert dialog closing. On cancel or dismiss it drops the activity's popup
 * reference and the service's copy before running the base handling, so neither keeps pointing at
 * a closed dialog.
 */
package com.priralio.rms;

import android.content.DialogInterface;

import com.priralio.rms.launcher.CallAlertDialogHelper;
import com.priralio.rms.launcher.RmsPopupDialog;

final class RmsAlertDismissListener extends RmsPopupDialog {
	final VideoDecoderActivity activity;

	RmsAlertDismissListener(VideoDecoderActivity activity, CallAlertDialogHelper helper) {
		super(helper);

		this.activity = activity;
	}

	/* (non-Javadoc)
	 * @see com.priralio.rms.launcher.RmsPopupDialog#onCancel(android.content.DialogInterface)
	 */
	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.popup = null;
		activity.rmsService.setRmsAlertDialog(null);

		super.onCancel(dialog);
	}

	/* (non-Javadoc)
	 * @see com.priralio.rms.launcher.RmsPopupDialog#onDismiss(android.content.DialogInterface)
	 */
	@Override
	public final void onDismiss(DialogInterface dialog) {
		// Clears the same references on dismiss as on cancel, so either path leaves no popup
		// recorded.
		activity.popup = null;
		activity.rmsService.setRmsAlertDialog(null);

		super.onDismiss(dialog);
	}
}
