/*
 * Sends encoded screen or camera video on channel type 5. The constructor records the type,
 * registers with the matching counters, builds a send queue of three packets and starts the encode
 * thread; for the camera it also launches the camera activity thread. The encoder borrows a packet
 * through getFreeBuffer and hands it back through addUsedBuffer, which sends it or requeues it.
 * Pause and resume are passed on to the encode thread.
 */
package com.priralio.rms;

import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONObject;

// 화면(또는 카메라) 영상 센딩 관련 처리를 담당
public class VideoTxChannel extends MediaChannel {
	static String TAG = "RMS";
	/**
	 * Static and overwritten by every constructor, so close cancels the counter for the type of
	 * the most recently created channel.
	 */
	static VideoType videoType = VideoType.VIDEOTYPE_VIDEO;
	static int codecType = 0;
	static int maxCaptureLayer = 300000;
	// The largest encoded frame; each send packet holds one.
	static final int FRAME_BUFFER_SIZE = 1024 * 1024;
	static String lastError = null;

	boolean debugLog = false;
	/**
	 * Read once at construction.
	 */
	int width = JniContext.getScreenWidth();
	int height = JniContext.getScreenHeight();
	int bitRate = 2000000;
	int iFrameInterval = 3;
	int frameRate = 15;
	int encoderProfile = 0;

	TrafficStats trafficStats = RmsService.getInstance().getTrafficStats();
	LinkedBlockingDeque<Packet> outputBuffers;
	ScreenshotTask screenshotTask = null;
	VideoEncodeThread encodeThread = new VideoEncodeThread(this);
	Packet sendBuffer = null;

	public VideoTxChannel(Connection connection) {
		this(connection, VideoType.VIDEOTYPE_VIDEO);
	}

	protected VideoTxChannel(Connection connection, VideoType type) {
		super(connection);
		videoType = type;

		TrafficCounters current = trafficStats.current;
		if (type == VideoType.VIDEOTYPE_CAMERA)
			connection.addPacketHandler(this, current.cameraTx, current.cameraRx);
		else
			connection.addPacketHandler(this, current.videoTx, current.videoRx);
		getTxTrafficListener(type).startTime = SystemClock.elapsedRealtime();

		// Three packets of 1048576 bytes, 3145728 bytes of send buffers in all.
		createQueue(3, FRAME_BUFFER_SIZE);
		outputBuffers = sendQueue;

		encodeThread.start();
		// The camera share sends the screen of the camera activity, which shows the preview.
		if (type == VideoType.VIDEOTYPE_CAMERA)
			new CameraLaunchThread(service).start();
	}

	static void setLastError(String error) {
		lastError = error;
		Log.e(TAG, "VideoTxChannel: " + error);
	}

	static TrafficCounter getTxTrafficListener(VideoType type) {
		TrafficCounters current = RmsService.getInstance().getTrafficStats().current;
		return type == VideoType.VIDEOTYPE_CAMERA ? current.cameraTx : current.videoTx;
	}

	/**
	 * The stream description the viewer reads from the "video" section of the config.
	 */
	static JSONObject getVideoInfo() {
		JSONObject info = new JSONObject();
		try {
			info.put("codec", codecType);
			// Read at call time, because the method is static and has no instance fields to use.
			info.put("width", JniContext.getScreenWidth());
			info.put("height", JniContext.getScreenHeight());
		} catch (Exception ex) {
			Log.e(TAG, Log.getStackTraceString(ex));
		}
		return info;
	}

	@Override
	protected short getChannelType() {
		return 5;
	}

	/**
	 * Called by the encoder for the buffer of its next frame. Returns null when no packet is free.
	 */
	public ByteBuffer getFreeBuffer() {
		ByteBuffer buffer = null;
		try {
			// A second call before addUsedBuffer returns the same packet's buffer instead of
			// taking another.
			if (sendBuffer == null)
				sendBuffer = takeSendBuffer();
			if (sendBuffer != null)
				buffer = sendBuffer.buffer;
		} catch (Exception ex) {
			// Any failure while taking a packet is logged and reported as null, the same as when
			// no packet is free.
			Log.i(TAG, Log.getStackTraceString(ex));
			buffer = null;
		}
		return buffer;
	}

	/**
	 * Called by the encoder when a frame of size bytes is in the buffer; size 0 hands it back
	 * unsent.
	 */
	public void addUsedBuffer(ByteBuffer buffer, int size) {
		Packet packet = sendBuffer;
		sendBuffer = null;
		// A buffer that does not belong to the borrowed packet is wrapped in a new Packet so it
		// can still be sent or requeued.
		if (packet == null || packet.buffer != buffer)
			packet = new Packet(this, buffer);
		try {
			// Size 0 requeues the packet. Otherwise limit=size and position=0 mark bytes 0 to
			// size-1; size 4000 sends 4000 bytes.
			if (size == 0) {
				requeueBuffer(packet);
			} else {
				buffer.limit(size);
				buffer.position(0);
				releaseBuffer(packet);
			}
		} catch (InterruptedException ex) {
			Log.i(TAG, Log.getStackTraceString(ex));
		}
	}

	@Override
	protected final void close() {
		// Unlike VideoRxChannel, there is no detached check here, and the encode thread is
		// interrupted and waited for before super.close.
		getTxTrafficListener(videoType).onCancel();

		encodeThread.interrupt();

		waitForSignal();

		super.close();
	}

	@Override
	protected final void pause() {
		super.pause();
		// The base pause runs first and the encoder second; resume keeps the same order.
		encodeThread.pause();
	}

	@Override
	protected final void resume() {
		super.resume();
		encodeThread.resumeEncoding();
	}

	public native boolean openEncoder(boolean async, int codec, int width, int height, int bitRate, int iFrameInterval, int frameRate, int profile);
	public native void setMaxCaptureLayer(int layer);
	public native int captureScreen(boolean bufferChanged);
	public native int getCapturedScreenData(ByteBuffer buffer, int offset, int length);
	public native void closeCodec(boolean async);
}
