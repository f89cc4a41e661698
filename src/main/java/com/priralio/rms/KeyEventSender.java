/*
 * Packs viewer input into fixed-layout buffers and queues them on an input channel. The
 * constructor registers the packet handler with the control traffic counters and creates a queue
 * of 30 buffers; each send takes a free buffer, fills it, rewinds it and hands it back through
 * releaseBuffer for sending. Key events and touch releases count as control starts, and close
 * cancels the control-transmit counter.
 */
package com.priralio.rms;

import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

/**
 * Viewer side of remote control: sends the viewer's touches and soft keys to the sharer, where
 * TouchInputChannel injects them. Messages are big-endian 4-byte values with the message type
 * first, as on the sketch channel.
 */
public final class KeyEventSender extends MediaChannel
{
	static final int INPUT_CHANNEL_BUFFER_SIZE = 0x100;
	/**
	 * Type tags written as the first int of every message, so the receiver can tell a key message
	 * from a touch message before reading the rest.
	 */
	static final int INPUT_KEYEVENT = 1;
	static final int INPUT_TOUCHEVENT = 2;
	private static String TAG = "RMS";

	/**
	 * Shared counters from the service; controlTx gets its start time in the constructor and is
	 * cancelled in close.
	 */
	TrafficStats trafficStats;

	public KeyEventSender(Connection connection)
	{
		super(connection);

		this.trafficStats = RmsService.getInstance().getTrafficStats();
		// The packet handler is registered with both control counters before any message can be
		// queued.
		connection.addPacketHandler(this, trafficStats.current.controlTx, trafficStats.current.controlRx);
		trafficStats.current.controlTx.startTime = SystemClock.elapsedRealtime();
		Log.d(TAG, toString() + " created");
		// The largest message, a touch of 10 pointers, is 12 + 10 * 12 = 132 bytes.
		createQueue(30, INPUT_CHANNEL_BUFFER_SIZE);
	}

	/**
	 * RmsService.pauseChannels acts only on types 5 and 10, so this input channel with type 8
	 * keeps running while the screen is paused.
	 */
	@Override
	protected final short getChannelType()
	{
		return 8;
	}

	@Override
	protected final void close()
	{
		// The base channel is closed first, then the control-transmit counter is cancelled.
		super.close();
		trafficStats.current.controlTx.onCancel();
	}

	/**
	 * Key layout is type, action (0 down, 1 up, 128 long press), key code: 12 bytes.
	 */
	public final void sendKeyEvent(int action, int keyCode)
	{
		try
		{
			// On null no message is written and nothing is counted.
			Packet packet = takeSendBuffer();
			if (packet != null)
			{
				// Limit 12 marks exactly three ints as the message, even though the buffer itself
				// is larger.
				packet.buffer.limit(12);
				packet.buffer.position(0);
				packet.buffer.putInt(INPUT_KEYEVENT);
				packet.buffer.putInt(action);
				packet.buffer.putInt(keyCode);
				// Rewinding to 0 lets the sender read from the start up to the limit.
				packet.buffer.position(0);
				// Every key event, down, up or long press, counts as one control start.
				trafficStats.current.controlTx.onStart();
				releaseBuffer(packet);
			}
		}
		catch (Exception e)
		{
			// Any exception while filling, such as a BufferOverflowException, is logged and
			// reported through the static Packet.onSendFailed.
			Log.i(TAG, "sendKeyEvent excetpion "+Log.getStackTraceString(e));
			Packet.onSendFailed();
		}
	}

	/**
	 * Touch layout is type, raw action, pointer count, then id, x, y per pointer, with x and y as
	 * floats in 0..1 of the shown picture.
	 */
	public final void sendMultiTouch(TouchSampleBuffer touch)
	{
		try
		{
			Packet packet = takeSendBuffer();
			if (packet != null)
			{
				// Example: two pointers give 12 + 2 * 12 = 36 bytes, three header ints and then
				// twelve bytes per pointer.
				packet.buffer.limit(12 + touch.count * 12);
				packet.buffer.position(0);
				packet.buffer.putInt(INPUT_TOUCHEVENT);
				// The raw MotionEvent action is sent, pointer-index bits included; the check below
				// masks them off only for counting.
				packet.buffer.putInt(touch.index);
				packet.buffer.putInt(touch.count);
				// Reads the first touch.count entries of the three parallel arrays, so each must
				// hold at least that many.
				for (int i = 0; i < touch.count; i++) {
					packet.buffer.putInt(touch.pointerIds[i]);
					packet.buffer.putFloat(touch.xs[i]);
					packet.buffer.putFloat(touch.ys[i]);
				}
				packet.buffer.position(0);
				// Each UP counts one gesture.
				if ((touch.index & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
					trafficStats.current.controlTx.onStart();
				releaseBuffer(packet);
			}
		}
		catch (Exception e)
		{
			Log.i(TAG, "sendMultiTouch excetpion "+Log.getStackTraceString(e));
			Packet.onSendFailed();
		}
	}
}
