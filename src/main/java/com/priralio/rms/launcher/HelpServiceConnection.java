/*
 * Connects RmsHelp to its service. On connect it unwraps the LocalBinder, stores the service in
 * help.service and registers the help activity with it. On disconnect it sets that field back to
 * null.
 */
package com.priralio.rms.launcher;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.priralio.rms.LocalBinder;

final class HelpServiceConnection implements ServiceConnection {

	final RmsHelp help;

	HelpServiceConnection(RmsHelp help) {
		this.help = help;
	}

	@Override
	public final void onServiceConnected(ComponentName ComponentName, IBinder paramIBinder) {
		this.help.service = ((LocalBinder) paramIBinder).getService();
		this.help.service.setHelpActivity(this.help);
	}

	@Override
	public final void onServiceDisconnected(ComponentName ComponentName) {
		this.help.service = null;
	}
}
