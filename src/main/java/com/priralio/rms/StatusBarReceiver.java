/*
 * Receives the status-bar broadcast and forwards it to the service's onStatusBarClicked. Intents
 * without an action are ignored; other actions are only logged.
 */
package com.priralio.rms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class StatusBarReceiver extends BroadcastReceiver {
    final StatusBarNotifier owner;

	StatusBarReceiver(StatusBarNotifier owner) {
        this.owner = owner;

	}

    public final void onReceive(Context context,
            Intent intent) {
    	String action = intent.getAction();

    	if (action != null) {
    		owner.log(String.format("onReceive) action:[%s]", action));

	    	if (action.equals("com.priralio.rms.action_statusbar")) {
	    		owner.service.onStatusBarClicked();
	    	}
    	}
    }
}
