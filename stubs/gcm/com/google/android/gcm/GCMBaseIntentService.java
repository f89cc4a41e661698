// Stand-in for the Google push client library (GCM), which no package registry serves: it hands the
// registration and the messages that GCMRegistrar's push link receives to the app's GCMIntentService.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	protected void onDeletedMessages(Context context, int total) {
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		// Unlike the library, which calls them, this stub never passes error intents to onError or
		// deleted-messages intents to onDeletedMessages.
		if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
			if (intent.hasExtra("unregistered")) {
				onUnregistered(this, intent.getStringExtra("unregistered"));
			} else {
				onRegistered(this, intent.getStringExtra("registration_id"));
			}
		} else if (GCMRegistrar.ACTION_RECEIVE.equals(intent.getAction())) {
			onMessage(this, intent);
		}
	}
}
