/*
 * Binds the video activity to the local RmsService. On connect it stores the service and forces
 * landscape on portrait-like devices. It then does one of three things: hides the video view in
 * debug mode, closes the activity when no session is connected, or registers the activity for
 * service events and asks the service to resume video.
 */
package com.priralio.rms;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.IBinder;
import android.util.Log;

final class VideoServiceConnection implements ServiceConnection {
	final VideoDecoderActivity activity;

	VideoServiceConnection(VideoDecoderActivity activity) {
		super();

		this.activity = activity;
	}

	/* (non-Javadoc)
	 * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
	 */
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {

		Log.d(VideoDecoderActivity.TAG, this.toString() + " onServiceConnected(" + name + ")");

		// The binder is cast to LocalBinder, which only succeeds for a service running in the same
		// process.
		activity.rmsService = ((LocalBinder) service).getService();

		if ((activity.rmsService != null) && DeviceProfile.isPortraitLike()) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		if (VideoDecoderActivity.debugMode) {
			activity.removeVideoView();
			activity.updateSoftkeys();
		}
		else if (!activity.rmsService.isRmsConnected()) {
			activity.finish();
		}
		else {
			activity.rmsService.setServiceEventListener(activity);
			activity.rmsService.setDecoderActivity(activity);
			activity.rmsService.requestResume(RmsService.PAUSE_REASON_VIDEO);

			if (!activity.rmsService.isChannelActive("camera")) {
				activity.removeVideoView();
				activity.updateSoftkeys();
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
	 */
	@Override
	public final void onServiceDisconnected(ComponentName name) {

		Log.d(VideoDecoderActivity.TAG, this.toString() + " onServiceDisconnected(" + name + ")");
		// Cleared so that code checking rmsService for null, such as VideoStartRunnable, stops
		// using the service.
		activity.rmsService = null;
	}
}
