/*
 * Carries sketch drawing traffic between devices. Touch events, pen settings and remote commands
 * are written as fixed-size int and float records into send buffers, and received records are
 * decoded and posted to the SketchController. Each record starts with an int type code: 1 for a
 * touch event, 2 for pen settings, 3 for a command. The sketchTx and sketchRx counters from the
 * shared TrafficStats are handed to the connection at construction, count finished strokes, and
 * stop timing on close.
 */
package com.priralio.rms;

import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import com.priralio.rms.message.Device;
import com.priralio.rms.sketch.PenSettings;
import com.priralio.rms.sketch.SketchController;

import java.nio.ByteBuffer;

public final class TouchChannel extends MediaChannel 
{
	private static final int TOUCH_CHANNEL_BUFFER_SIZE = 0x40;
	private static final short SKETCH_CONFIG = 2;
	private static final short SKETCH_COMMAND = 3;
	private static String TAG = "RMS";
	
	private static final short SKETCH_TOUCHEVENT = 1;
	
	TrafficStats trafficStats;

	private int moveCount = 0;
	private int remoteMoveCount = 0;
	
	public TouchChannel(Connection connection, boolean receiveMode)
	{
		super(connection);
		
		this.trafficStats = RmsService.getInstance().getTrafficStats();
		// These two counters go to the connection with this handler, and the start times set next
		// let close() add the elapsed time to their durations.
		connection.addPacketHandler(this, trafficStats.current.sketchTx, trafficStats.current.sketchRx);
		trafficStats.current.sketchTx.startTime = SystemClock.elapsedRealtime();
		trafficStats.current.sketchRx.startTime = SystemClock.elapsedRealtime();		
		Log.d(TAG, toString() + " created");  
        // createQueue gets 30 and the 64-byte size, which exceeds the largest record built here
        // (28 bytes).
        createQueue(30, TOUCH_CHANNEL_BUFFER_SIZE);
	}

	@Override
	protected final short getChannelType() 
	{
		return 1;
	}

	@Override
	protected final void forwardData(ByteBuffer buffer) throws InterruptedException
	{
		
		int type = buffer.getInt();
		SketchController sc = RmsService.getInstance().getRmsSketch();
		if (sc != null) {
			// After the type, host.readType supplies the client id used to find the sending
			// Device.
			Device device = RmsService.getInstance().clientSet.getDeviceByCid(host.readType(buffer));
			switch(type)
			{
			case SKETCH_TOUCHEVENT :
				// Down and event times are 0; only action, x and y come from the record.
				MotionEvent event = MotionEvent.obtain(0, 0, buffer.getInt(), buffer.getFloat(), buffer.getFloat(), 0);
				sc.postTouchEvent(event, device);
				
				if (event.getAction()== MotionEvent.ACTION_DOWN
					|| event.getAction()==MotionEvent.ACTION_UP) {
				    // Logs how many MOVE events made up the stroke, then restarts the tally on
				    // each DOWN or UP.
				    Log.i(TAG, String.format("RecvTouchEvent <%d,%d>", event.getAction(),remoteMoveCount));
					remoteMoveCount = 0;
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				    remoteMoveCount ++;
				}
				
				
				// Each completed remote stroke adds one to the sketchRx count.
				if (event.getAction() == MotionEvent.ACTION_UP)
					trafficStats.current.sketchRx.onStart();
				
				break;
			case SKETCH_CONFIG :
				PenSettings opt = new PenSettings();
				opt.setType(buffer.getInt());
				opt.setWidthIndex(buffer.getInt());
				opt.setColorIndex(buffer.getInt());
				opt.setAlphaIndex(buffer.getInt());
				opt.setFilled(buffer.getInt() == 1);
				opt.setEraserIndex(buffer.getInt());
				sc.postOption(opt, device);
				break;
			case SKETCH_COMMAND :
				int command = buffer.getInt();
				sc.postRemoteCommand(command); 
				break;
			default :
				Log.e(TAG, "Unknow Packet: " + type);
				break;
			}
			
			// Reached only when a SketchController exists; without one the record is neither
			// decoded nor passed to super.forwardData.
			super.forwardData(buffer);
		}
	}

	@Override
	protected final void close()
	{
		super.close();
		trafficStats.current.sketchTx.onCancel();
		trafficStats.current.sketchRx.onCancel();
	}
	
	public final void sendCommand(int type) {
		try
		{
			Packet packet = takeSendBuffer();
			if (packet != null)
			{
				// The record is two ints, type 3 and the command, for 8 bytes.
				packet.buffer.limit(8);
				packet.buffer.position(0);
				packet.buffer.putInt(SKETCH_COMMAND);
				packet.buffer.putInt(type);
				// Rewinding to 0 makes the released buffer cover the whole record up to the limit.
				packet.buffer.position(0);
				releaseBuffer(packet);
			}
		}
		catch (Exception e)
		{
			Log.i(TAG, "sendCommand excetpion "+Log.getStackTraceString(e));
			// A failure while taking or filling the buffer is reported through
			// Packet.onSendFailed, while a null buffer sends nothing and reports nothing.
			Packet.onSendFailed();
		}
	}
	
	public final void sendOption(PenSettings pen) {
		try
		{
			Packet packet = takeSendBuffer();
			if (packet != null)
			{
				// The record is seven 4-byte ints: type 2, pen type ordinal, width, colour, alpha,
				// filled flag (1 or 0) and eraser index.
				packet.buffer.limit(28);
				packet.buffer.position(0);
				packet.buffer.putInt(SKETCH_CONFIG);
				packet.buffer.putInt(pen.getType().ordinal());
				packet.buffer.putInt(pen.getWidthIndex());
				packet.buffer.putInt(pen.getColorIndex());
				packet.buffer.putInt(pen.getAlphaIndex());
				packet.buffer.putInt(pen.isFilled() ? 1 : 0);
				packet.buffer.putInt(pen.getEraserIndex());
				packet.buffer.position(0);
				releaseBuffer(packet);
			}
		}
		catch (Exception e)
		{
			Log.i(TAG, "sendOption excetpion "+Log.getStackTraceString(e));
			Packet.onSendFailed();
		}
	}
	
	public final void sendTouchEvent(MotionEvent event)
	{
		try
		{
			Packet p = takeSendBuffer();
			if (p != null)
			{
				// The record is four 4-byte fields: type 1, action, x and y.
				p.buffer.limit(16);
				p.buffer.position(0);
				p.buffer.putInt(SKETCH_TOUCHEVENT);
				p.buffer.putInt(event.getAction());
				p.buffer.putFloat(event.getX());
				p.buffer.putFloat(event.getY());
				p.buffer.position(0);
				
				if (event.getAction() == MotionEvent.ACTION_UP) 
					trafficStats.current.sketchTx.onStart();
				if (event.getAction()== MotionEvent.ACTION_DOWN
					|| event.getAction()==MotionEvent.ACTION_UP) {
				    Log.i(TAG, String.format("SendTouchEvent [%d,%d]", event.getAction(),moveCount));
					moveCount = 0;
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				    moveCount ++;
				}
				releaseBuffer(p);
			}
		}
		catch (Exception e)
		{
			Log.i(TAG, "sendTouchEvent excetpion "+Log.getStackTraceString(e));
			Packet.onSendFailed();
		}
	}
}
