/*
 * Owns the sketch overlay, a full layout and a small icon view of which only one is active, and
 * shows or hides the active one in the window. Outgoing touches, brush options and the clear
 * command go to RmsService's sketch channel, while incoming ones are posted as tasks to a handler
 * on the constructing thread. It turns the orientation listener on only while the full layout is
 * shown, and also handles exit, capture and host mode.
 */
package com.priralio.rms.sketch;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;

import com.priralio.rms.R;
import com.priralio.rms.RmsMessageHandler;
import com.priralio.rms.RmsService;
import com.priralio.rms.TouchChannel;
import com.priralio.rms.launcher.RmsView;
import com.priralio.rms.message.Device;

import java.util.ArrayList;
import java.util.List;

public final class SketchController implements SketchHost {
	private static String logTag = "RMS";

	private Context context = null;

	SketchLayout layout = null;
	private SketchIconView iconView = null;
	private boolean iconMode = false;
	private boolean hostMode = true;

	private SensorManager sensorManager = null;
	private Sensor sensor = null;
	private OrientationEventListener orientationListener = null;
	/**
	 * Handler() binds to the looper of the thread that builds the controller, so every posted task
	 * runs on that thread, and the constructor must run on a thread with a looper.
	 */
	private Handler handler = new SketchHandler(this);

	boolean orientationEnabled = false;

	// Sensor event listener
	private SensorEventListener sensorListener = new SensorListener(this);

	// constructor
	public SketchController(final Context context) {
		this.context = context;

		LayoutInflater inf = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		layout = (SketchLayout) inf.inflate(R.layout.sketch_uwa, null); // Sketch
		layout.setController(this);
		layout.initViews();

		orientationListener = new OrientationListener(this, this.context);

		inf = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		iconView = (SketchIconView) inf.inflate(R.layout.sketch_icon, null);
		iconView.setupIconTouch();
	}

	private RmsView getActiveView() {
		return this.iconMode ? this.iconView : this.layout;
	}

	@Override
	public void sendTouchEvent(final MotionEvent event) {
		TouchChannel ch = RmsService.getInstance().getSketchChannel();
		if (ch != null) {
			ch.sendTouchEvent(event);
		}
	}

	/**
	 * Called for touches received from another device; TouchEventTask replays the event on the
	 * handler thread.
	 */
	public void postTouchEvent(final MotionEvent event, final Device sender) {
		handler.post(new TouchEventTask(this, event, sender));
	}

	@Override
	public void sendOption(final PenSettings settings) {
		TouchChannel ch = RmsService.getInstance().getSketchChannel();
		if (ch != null) {
			ch.sendOption(settings);
		}
	}

	public void postOption(final PenSettings settings, final Device sender) {
		handler.post(new OptionTask(this, settings, sender));
	}

	public void setSketchVisible(boolean visible) {
		RmsView active = getActiveView();
		// Acts only when the shown state differs, so repeated calls with the same value add or
		// remove nothing.
		if (active != null && active.isShown() != visible) {
			if (visible) {
				active.addToWindow();
			} else {
				active.removeFromWindow();
			}

			// The orientation listener runs only while the full layout is visible, and it is
			// toggled only when that need changes.
			boolean enabled = !this.iconMode && isSketchVisible();
			if (this.orientationEnabled != enabled) {
				this.orientationEnabled = enabled;
				if (enabled) {
					this.orientationListener.enable();
				} else {
					this.orientationListener.disable();
				}
			}
		}
	}

	public void setIconMode(final boolean iconMode, final boolean show) {
		RmsView old = null;
		// The outgoing view is taken before the switch, since getActiveView follows iconMode.
		if (this.iconMode != iconMode) {
			old = getActiveView();
			this.iconMode = iconMode;
		}

		setSketchVisible(show);
		if (old != null) {
			old.removeFromWindow();
			// A full layout removed here for the icon no longer follows the orientation.
			if (this.orientationEnabled && this.iconMode) {
				this.orientationEnabled = false;
				this.orientationListener.disable();
			}
		}
	}

	public boolean isSketchVisible() {
		RmsView active = getActiveView();
		return active != null ? active.isShown() : false;
	}

	@Override
	public boolean onHardKeyEvent(final int keyCode) {
		boolean ret = false;
		// Only Back is consumed: it ends the sketch and returns true, while other keys return
		// false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitSketch();
			ret = true;
		}

		return ret;
	}

	public void postRemoteCommand(final int command) {
		handler.post(new CommandTask(this, command));
	}

	public void setHostMode(final boolean hostMode) {
		this.hostMode = hostMode;

		// The flag is stored even when there is no view yet; a view that exists is told to use its
		// default size in host mode.
		SketchView view = this.layout.getSketchView();
		if (view != null) {
			view.setUseDefaultSize(hostMode);
		}
	}

	public boolean isIconMode() {
		return this.iconMode;
	}

	@Override
	public void exitSketch() {
		RmsService svc = RmsService.getInstance();
		// With other service types running, only the sketch channel is dropped by sending
		// DELCHANNEL for the type sketch; otherwise the whole service disconnects.
		if (svc.hasMultipleServiceTypes()) {
			ArrayList<String> typeList = new ArrayList<String>();
			typeList.add("sketch");
			svc.eventDispatcher.onRmsMessage("SHARE", "DELCHANNEL",
					RmsMessageHandler.buildTypeList(typeList));
		} else {
			svc.disconnect();
		}
	}

	public void scheduleCapture(boolean deferred) {
		RmsView active = getActiveView();
		if (active != null && active.isShown()) {
			// Visibility is checked on the active view, which may be the icon, but the capture is
			// always scheduled on the full layout.
			this.layout.scheduleCapture(deferred);
		}
	}

	@Override
	public Rect getViewSize() {
		RmsService svc = RmsService.getInstance();
		return svc.getSketchViewSize();
	}

	public void setReconnectPending(boolean pending) {
		SketchView view = this.layout.getSketchView();
		if (view != null) {
			view.setReconnectPending(pending);
		}
	}

	@Override
	public void sendClearCommand() {
		TouchChannel ch = RmsService.getInstance().getSketchChannel();
		if (ch != null) {
			// 1: clear command
			ch.sendCommand(1);
		}
	}

	@Override
	public Bitmap getScreenBitmap() {
		return RmsService.getInstance().getShareScreenBitmap();
	}

	/**
	 * No shared screen lies behind a sketch-only session, so it draws on the pale pad.
	 */
	@Override
	public boolean needsDefaultBackground() {
		return !RmsService.getInstance().isMediaEnabled("video");
	}

	@Override
	public boolean isLgeAppTop() {
		// get running apps
		ActivityManager activityManager = (ActivityManager) this.context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfoList = activityManager
				.getRunningTasks(1);

		// Only the top task is requested, and it matches when its top activity's package is one of
		// four fixed names.
		if (taskInfoList != null && taskInfoList.size() > 0) {
			ActivityManager.RunningTaskInfo taskInfo = taskInfoList.get(0);

			 if (taskInfo.topActivity.getPackageName().equals("com.lge.vmemo")
			 || taskInfo.topActivity.getPackageName().equals("com.lge.QuickClip")
			 || taskInfo.topActivity.getPackageName().equals("com.lge.Notebook")
			 || taskInfo.topActivity.getPackageName().equals("com.lge.app.richnote")) {
			 return true;
			 }
		}

		return false;
	}

	public void onDestroyView() {
		if (layout != null) {
			layout.releaseResources();
		}
	}
}
