/*
 * Runs the recovery after a failed camera switch on its own thread. It logs, waits one second,
 * shows the switch-camera error message, waits one more second, then asks the service to reset the
 * camera. An interrupt during either wait ends the thread before the later steps.
 */
package com.priralio.rms;

import android.util.Log;

final class CameraSwitchErrorThread extends Thread {
	final RmsCameraActivity.Preview preview;

	CameraSwitchErrorThread(RmsCameraActivity.Preview preview) {
		this.preview = preview;
	}

	@Override
	public final void run() {
		try {
			Log.i("RMS", "Camera exception: error switch RmsCamera.");
			Thread.sleep(1000L);
			RmsService.getInstance().showMessage(RmsService.getInstance().getString(R.string.rms_error_switch_camera));
			Thread.sleep(1000L);
			RmsService.getInstance().resetCamera();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return;
		}
	}
}
