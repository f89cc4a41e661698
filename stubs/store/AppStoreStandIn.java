// Stand-in for the phone's app store (package android.lgt.appstore), an outside app that this
// machine lacks. Registered for AppStoreUpdater's LIVE_UPDATE_CHECK broadcast, it answers as the
// store does, with the LIVE_UPDATE_AUTO broadcast that RmsUpdateReceiver handles: success and no
// update, at the version it was asked about, unless a test's own call to setUpdateAvailable says
// that a newer one is there.
package stubs.store;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Always reports success, and names the asked version plus one when an update is flagged,
 * otherwise the asked version itself.
 */
public final class AppStoreStandIn extends BroadcastReceiver {
	public static final String CHECK = "android.lgt.appstore.LIVE_UPDATE_CHECK";
	private boolean updateAvailable;

	public void setUpdateAvailable(boolean available) {
		updateAvailable = available;
	}

	@Override
	public void onReceive(Context context, Intent check) {
		int asked = Integer.parseInt(check.getStringExtra("VERSION_CODE"));
		Intent answer = new Intent("android.lgt.appstore.LIVE_UPDATE_AUTO");
		answer.putExtra("PID", check.getStringExtra("PID"));
		answer.putExtra("IS_SUCCESS", true);
		answer.putExtra("IS_UPDATE", updateAvailable);
		answer.putExtra("UPDATE_VERSION_CODE", updateAvailable ? asked + 1 : asked);
		context.sendBroadcast(answer);
	}
}
