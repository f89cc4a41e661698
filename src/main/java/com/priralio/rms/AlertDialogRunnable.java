/*
 * Shows a call alert dialog for a session event and stores it in two places, the activity's popup
 * field and the service, so both can reach the open dialog. The dismiss listener built here clears
 * both references when the dialog closes.
 */
package com.priralio.rms;

import com.priralio.rms.launcher.CallAlertDialogHelper;

final class AlertDialogRunnable implements Runnable {
	final VideoDecoderActivity activity;
	final String message;
	final SessionEvent request;

	AlertDialogRunnable(VideoDecoderActivity activity, SessionEvent request, String message) {
		super();

		this.activity = activity;
		this.request = request;
		this.message = message;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		CallAlertDialogHelper helper = new CallAlertDialogHelper(activity, activity.rmsService, request, message);
		RmsAlertDismissListener dismiss = new RmsAlertDismissListener(activity, helper);

		activity.popup = helper.show(dismiss);
		activity.rmsService.setRmsAlertDialog(activity.popup);
	}
}
