/*
 * On a click, redraws the tapped view and has the activity's camera controller move to the next
 * camera.
 */
package com.priralio.rms;

import android.view.View;

final class CameraButtonClickListener implements View.OnClickListener {
	final RmsCameraActivity activity;

	CameraButtonClickListener(RmsCameraActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		view.invalidate();
		this.activity.cameraController.switchCamera();
	}
}
