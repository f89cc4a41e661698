/*
 * Drives the legacy android.hardware.Camera for the camera activity. The constructor finds a
 * back-facing camera to use as the default and current id. switchCamera closes the open camera and
 * opens the next id, and adjustZoom moves the zoom in steps of 10 within the camera's range. The
 * preview is detached on release and handed each newly opened camera.
 */
package com.priralio.rms;

import android.hardware.Camera;
import android.util.Log;

final class CameraController {
	final RmsCameraActivity activity;
	Camera camera;
	int cameraCount;
	int currentCameraId;
	int defaultCameraId;
	RmsCameraActivity.Preview preview;
	boolean ready;

	CameraController(RmsCameraActivity activity, RmsCameraActivity.Preview preview) {
		Camera.CameraInfo info;
		int i;
		this.activity = activity;
		this.ready = true;
		this.camera = null;
		this.preview = preview;

		this.cameraCount = Camera.getNumberOfCameras();
		info = new Camera.CameraInfo();
		// If several cameras face back, the last one wins. If none does, both ids keep their
		// default of 0.
		for (i = 0; i < this.cameraCount; ++i) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				this.defaultCameraId = i;
				this.currentCameraId = i;
			}
		}
	}

	final void releaseCamera() {
		if (this.camera != null) {
			// The preview is stopped and detached from the view before release, so the view never
			// holds a released camera.
			this.camera.stopPreview();
			this.preview.setCamera(null);
			this.camera.release();
			this.camera = null;
		}
	}

	/**
	 * Example: zoom 35 with a maximum of 40 goes to 45 on zoom-in, clamped to 40. Zoom 5 on
	 * zoom-out gives -5, clamped to 0. A failed setParameters is only printed, and nothing is done
	 * when no camera is open.
	 */
	final void adjustZoom(boolean isZoomIn) {
		int zoomValue = 0;
		Camera.Parameters camParam = null;

		if (this.camera != null) {
			camParam = this.camera.getParameters();
			zoomValue = camParam.getZoom();
			if (isZoomIn) {
				zoomValue += 10;
				zoomValue = Math.min(zoomValue, camParam.getMaxZoom());
			} else {
				zoomValue -= 10;
				zoomValue = Math.max(zoomValue, 0);
			}

			Log.i("RMS", String.format("[Camera] zoom : %d", zoomValue));

			camParam.setZoom(zoomValue);
			
			try {
				this.camera.setParameters(camParam);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	final void switchCamera() {
		// With a single camera there is nothing to switch to, so the call does nothing.
		if (this.cameraCount != 1) {
			this.releaseCamera();

			// Example: with 2 cameras and current id 1, this opens camera 0, and the line below
			// then records 0.
			this.camera = Camera.open((this.currentCameraId + 1) % this.cameraCount);

			this.currentCameraId = (this.currentCameraId + 1) % this.cameraCount;

			this.preview.startCameraPreview(this.camera);
		}
	}
}
