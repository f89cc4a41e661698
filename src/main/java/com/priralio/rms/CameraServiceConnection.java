/*
 * Hooks the camera activity to the bound service. On connect it takes the service from the
 * LocalBinder. If the service reports no connection, the activity closes unless the helper flag is
 * set; otherwise the activity registers itself with the service. On disconnect it drops the
 * service reference.
 */
package com.priralio.rms;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

final class CameraServiceConnection implements ServiceConnection {
	final RmsCameraActivity activity;

	CameraServiceConnection(RmsCameraActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		Log.d("RMS", this.toString() + " onServiceConnected(" + name + ")");
		this.activity.rmsService = ((LocalBinder)binder).getService();
		// The activity is registered with the service only when the service is connected.
		if(!this.activity.rmsService.isConnected()) {
			if(!RmsCameraActivity.helperEnabled) {
				this.activity.finish();
			}
		} else {
			this.activity.rmsService.setRmsCameraActivity(this.activity);
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		Log.d("RMS", this.toString() + " onServiceDisconnected(" + name + ")");
		this.activity.rmsService = null;
	}
}
