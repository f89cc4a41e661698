/*
 * Turns control packets on channel type 7 into Android key and touch events. forwardData reads a
 * leading int type, then the event fields, stamps the event with the current uptime and posts it
 * to the service handler. State kept across packets (the pending key and the gesture's down time)
 * assumes packets arrive in order. The constructor also creates the service's shared touch overlay
 * once, from KitKat on.
 */
package com.priralio.rms;

import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.priralio.rms.compatoverlay.CompatTouchOverlay;

import java.nio.ByteBuffer;

/**
 * Sharer side of remote control: decodes what KeyEventSender sends and hands it to the service,
 * touches through ServiceMessageHandler message 3 and keys through handleKeyEvent, both on the
 * service's thread, where they are injected.
 */
public final class TouchInputChannel extends MediaChannel
{
	private static String TAG = "RMS";

	TrafficStats trafficStats;
	/**
	 * Uptime of the last first-finger DOWN; later moves and the up of that gesture reuse it as
	 * their down time.
	 */
	private long downTime = 0;
	/**
	 * Key code of a DOWN still waiting for its UP, or -1.
	 */
	private int pendingKeyCode = -1;

	public TouchInputChannel(Connection connection)
	{
		super(connection);

		this.trafficStats = RmsService.getInstance().getTrafficStats();
		connection.addPacketHandler(this, trafficStats.current.controlTx, trafficStats.current.controlRx);
		trafficStats.current.controlRx.startTime = SystemClock.elapsedRealtime();
		Log.d(TAG, toString() + " created");
		// The touch marker, moved by the service to each injected touch.
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && service.compatTouchOverlay == null)
				service.compatTouchOverlay = new CompatTouchOverlay(service,
						BitmapFactory.decodeResource(service.getResources(), R.drawable.rms_status_touch));
		} catch (Throwable e) {
			// Any failure, linkage errors included, is only logged; the channel then works without
			// the marker.
			Log.e(TAG, "touch overlay: " + e);
		}
	}

	@Override
	protected final short getChannelType()
	{
		return 7;
	}

	@Override
	protected final void forwardData(ByteBuffer buffer) throws InterruptedException
	{
		// Layout: int type; for a key, int action and int key code; for a touch, int action, int
		// pointer count, then per pointer int id, float x ratio, float y ratio.
		int type = buffer.getInt();
		long now = SystemClock.uptimeMillis();
		switch (type)
		{
		case KeyEventSender.INPUT_KEYEVENT :
			int action = buffer.getInt();
			int keyCode = buffer.getInt();
			if (action == 128) {
				// A long press is a down with the long-press flag, then its up.
				postKey(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 1, 0, -1, 0,
						KeyEvent.FLAG_LONG_PRESS, InputDevice.SOURCE_KEYBOARD));
				postKey(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0, 0, -1, 0, 0,
						InputDevice.SOURCE_KEYBOARD));
			} else {
				// An up without its down (the viewer sends BACK as an up only) gets one first.
				if (action == KeyEvent.ACTION_UP && pendingKeyCode != keyCode)
					postKey(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, 0, -1, 0, 0,
							InputDevice.SOURCE_KEYBOARD));
				// Trace: DOWN 4 sets this to 4, so the next UP 4 posts only the UP. A lone UP 4
				// while it is -1 gets a DOWN first, then it returns to -1.
				pendingKeyCode = action == KeyEvent.ACTION_DOWN ? keyCode : -1;
				postKey(new KeyEvent(now, now, action, keyCode, 0, 0, -1, 0, 0,
						InputDevice.SOURCE_KEYBOARD));
				// onStart runs once per press, on its UP.
				if (action == KeyEvent.ACTION_UP)
					trafficStats.current.controlRx.onStart();
			}
			break;
		case KeyEventSender.INPUT_TOUCHEVENT :
			int rawAction = buffer.getInt();
			int count = buffer.getInt();
			MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
			MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
			// Ratios of the picture become pixels of this screen.
			int width = JniContext.getScreenWidth();
			int height = JniContext.getScreenHeight();
			for (int i = 0; i < count; i++) {
				props[i] = new MotionEvent.PointerProperties();
				props[i].id = buffer.getInt();
				props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
				coords[i] = new MotionEvent.PointerCoords();
				// For example, x ratio 0.5 on a screen 1080 wide gives 540.
				coords[i].x = buffer.getFloat() * width;
				coords[i].y = buffer.getFloat() * height;
				coords[i].pressure = 1f;
				coords[i].size = 1f;
			}
			// Masking strips the pointer index bits, so only the first finger's DOWN restarts the
			// gesture time; a second finger's POINTER_DOWN keeps it.
			if ((rawAction & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
				downTime = now;
			MotionEvent event = MotionEvent.obtain(downTime, now, rawAction, count, props, coords,
					0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
			if ((rawAction & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
				trafficStats.current.controlRx.onStart();
			service.handler.obtainMessage(3, event).sendToTarget();
			break;
		default :
			Log.e(TAG, "Unknow Packet: " + type);
			break;
		}

		// Runs for every type, unknown ones included.
		super.forwardData(buffer);
	}

	/**
	 * A post keeps each key event in order behind work already queued on the same handler.
	 */
	private void postKey(final KeyEvent event)
	{
		service.handler.post(new Runnable() {
			public void run() {
				service.handleKeyEvent(event);
			}
		});
	}

	@Override
	protected final void close()
	{
		super.close();
		trafficStats.current.controlRx.onCancel();
	}

	/**
	 * Injects the event into the window that has the input focus.
	 */
	static native boolean injectInputEvent(InputEvent event);
}
