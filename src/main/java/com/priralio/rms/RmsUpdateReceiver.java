/*
 * Handles live-update result broadcasts. It accepts only intents whose PID extra matches one of
 * two app IDs. For a successful result that reports an update, it hands the update to the running
 * RmsService. Otherwise, for the RMS app it compares the offered version code with the stored one
 * to decide whether to run an update check, and for the agent app it clears the pending-update
 * flag.
 */
package com.priralio.rms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class RmsUpdateReceiver extends BroadcastReceiver {
	static String TAG = "RMS";
	private boolean isUpdate = false;
	private boolean isSuccess;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundles = intent.getExtras();
		String action = intent.getAction();
		
		String pid = intent.getStringExtra("PID");
		// The null check runs first, so equals is never called on a missing PID; every other
		// sender is logged and dropped.
		if (pid == null || !(pid.equals("YOUR_RMS_APP_ID") || pid.equals("YOUR_AGENT_APP_ID"))) {
			Log.i(TAG, "ignore " + intent + " PID="+ pid);
			return;
		}
		RmsService.logIntent("RmsUpdateReceiver", intent);
		if (action.equals("android.lgt.appstore.LIVE_UPDATE_AUTO")) {
			isSuccess = bundles.getBoolean("IS_SUCCESS");

			if (isSuccess) {
				isUpdate = bundles.getBoolean("IS_UPDATE");
				if (isUpdate) {
					if (RmsService.getInstance() != null) {
						RmsService.getInstance().handleAppUpdate(pid);
					} else {
						Log.i(TAG, "update receiver for update: RmsService is null.");
					}
				} else {
					if ("YOUR_RMS_APP_ID".equals(pid)) {
						try {
							int updateVersionCode = bundles.getInt("UPDATE_VERSION_CODE");
							Log.i(TAG, "check rms new? " + updateVersionCode + " and " + RmsApplication.storedVersionCode);
							// A stored code of zero counts as unset, so exchangeVersionCode is
							// given the installed version code before storedVersionCode is read
							// again.
							if (RmsApplication.storedVersionCode == 0) {
								RmsApplication.exchangeVersionCode(RmsApplication.getAppVersionCode());
							}
							Log.i(TAG, "is rms new? " + updateVersionCode + " and " + RmsApplication.storedVersionCode);
							// An update check runs only when the offered code is not newer than
							// the stored one, for example 15 against 15. The screen refreshes only
							// if requestUpdateCheck returns true.
							if (updateVersionCode <= RmsApplication.storedVersionCode) {
								if (RmsService.getInstance() != null) {
									if (RmsService.getInstance().requestUpdateCheck(true)) {
										RmsService.getInstance().screenController.refresh();
									}
								} else {
									Log.i(TAG, "update receiver: RmsService is null.");
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if ("YOUR_AGENT_APP_ID".equals(pid)) {
						RmsApplication.agentUpdatePending = false;
					}
				}
			}
		}
	}
}
