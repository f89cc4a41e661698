/*
 * Builds its layout in code: a full-screen Preview surface with a switch button at the top left.
 * It then binds to RmsService. The camera is opened in onResume with the controller's current id
 * and released in onPause. Preview starts the preview again whenever its surface is created while
 * a camera is set. Failures to open or to start are logged and handed to helper threads.
 */
package com.priralio.rms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * Camera share: shows the camera preview full screen, so that the screen capture sends it. The
 * button switches cameras and the volume keys zoom.
 */
public class RmsCameraActivity extends Activity {
	static String TAG = "RMS";
	// Keeps the activity open when the service is not connected.
	static boolean helperEnabled = false;

	/**
	 * Stays null until assigned from outside this class; onDestroy uses it only when it is set.
	 */
	RmsService rmsService;
	/**
	 * Created in onCreate with the preview; onResume stores the opened camera in its camera field,
	 * and zoom and release are delegated to it.
	 */
	CameraController cameraController;
	Preview preview;
	/**
	 * Created with the activity, so bindService in onCreate and unbindService in onDestroy get the
	 * same connection object, as Android requires.
	 */
	private CameraServiceConnection serviceConnection = new CameraServiceConnection(this);

	/** Full-screen surface that shows the camera's preview. */
	static class Preview extends SurfaceView implements SurfaceHolder.Callback {
		/**
		 * The camera last given; surfaceCreated and surfaceDestroyed act only when it is set.
		 */
		Camera camera;
		SurfaceHolder holder;

		Preview(Context context) {
			super(context);
			holder = getHolder();
			holder.addCallback(this);
		}

		final void setCamera(Camera camera) {
			this.camera = camera;
		}

		/**
		 * The holder is attached before startPreview so the preview frames have a surface to draw
		 * on.
		 */
		final void startCameraPreview(Camera camera) {
			setCamera(camera);
			try {
				camera.setPreviewDisplay(holder);
				camera.startPreview();
			} catch (Exception e) {
				Log.e(TAG, Log.getStackTraceString(e));
				// The camera reference stays set after a failure, so the next surfaceCreated tries
				// the start again.
				new CameraSwitchErrorThread(this).start();
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Covers a camera opened before the surface existed and a surface recreated after
			// being destroyed.
			if (camera != null)
				startCameraPreview(camera);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Only the preview stops here; releasing the camera is left to onPause through the
			// controller.
			if (camera != null)
				camera.stopPreview();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		FrameLayout layout = new FrameLayout(this);
		// The preview is added first so the button, added after it, draws above it in the
		// FrameLayout.
		preview = new Preview(this);
		layout.addView(preview, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		Button switchButton = new Button(this);
		switchButton.setText("Switch");
		switchButton.setOnClickListener(new CameraButtonClickListener(this));
		layout.addView(switchButton, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.LEFT));
		setContentView(layout);

		cameraController = new CameraController(this, preview);

		// BIND_AUTO_CREATE starts the service if it is not running, and the binding keeps it alive
		// while this activity lives.
		bindService(new Intent(this, RmsService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Opened again on every resume because onPause released it; currentCameraId is read
			// here each time, so a changed id takes effect.
			cameraController.camera = Camera.open(cameraController.currentCameraId);
			preview.startCameraPreview(cameraController.camera);
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
			// On failure no preview is started and CameraStartErrorThread receives the controller.
			new CameraStartErrorThread(cameraController).start();
		}
	}

	@Override
	protected void onPause() {
		// The camera is released before super.onPause, so other apps can open it while this
		// activity is in the background.
		cameraController.releaseCamera();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (rmsService != null)
			rmsService.setRmsCameraActivity(null);
		super.onDestroy();
		unbindService(serviceConnection);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both volume keys are consumed, so the system volume does not change; adjustZoom gets
		// true for up and false for down.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			cameraController.adjustZoom(keyCode == KeyEvent.KEYCODE_VOLUME_UP);
			return true;
		}
		// Every other key, back included, keeps the default handling.
		return super.onKeyDown(keyCode, event);
	}
}
