/*
 * Runs the recovery after a failed camera start off the calling thread. It logs, waits one second,
 * shows the start-camera error message, waits one more second, then asks the service to reset the
 * camera. An interrupt during either wait ends the thread before the later steps.
 */
package com.priralio.rms;

import android.util.Log;

final class CameraStartErrorThread extends Thread {
	final CameraController controller;

	CameraStartErrorThread(CameraController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		try {
			Log.i("RMS", "Camera exception: error start RmsCamera.");
			Thread.sleep(1000L);
			RmsService.getInstance().showMessage(RmsService.getInstance().getString(R.string.rms_error_start_camera));
			Thread.sleep(1000L);
			RmsService.getInstance().resetCamera();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return;
		}
	}
}
