// Stand-in for the Google push client library (GCM): the receiver the manifest declares; it passes
// each registration or push intent on to the app's GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		// Unlike the library's receiver, no wake lock is held here.
		context.startService(intent);
	}
}
