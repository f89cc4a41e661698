/*
 * Receives encoded screen or camera video on channel type 4 and counts it on the matching
 * counters. The constructor takes codec, width and height from the connection's "video" section,
 * keeps zero defaults for anything missing, and starts the decode thread. Packets go into the
 * jitter buffer unless the channel is detached or paused. Decoded pictures come back through
 * addDecodedFrame, which turns them into bitmaps for the service's bitmap callback.
 */
package com.priralio.rms;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;

import org.json.JSONObject;

// 영상이 수신되는 경우에 대한 처리를 담당
public class VideoRxChannel extends MediaChannel {
	static String TAG = "RMS";
	// Ring of the jitter buffer; it holds several of the largest frames.
	static final int BUFFER_SIZE = 4 * VideoTxChannel.FRAME_BUFFER_SIZE;
	/**
	 * Static, so it holds the latest error from any instance; setLastError stores it and logs it.
	 */
	static String lastError = null;

	boolean debugLog = false;
	int decoderType = 0;
	int videoWidth = 0;
	int videoHeight = 0;

	final TrafficCounter rxCounter;
	JitterBuffer jitterBuffer = new JitterBuffer(this);
	VideoDecodeThread decodeThread = new VideoDecodeThread(this);

	public VideoRxChannel(Connection connection) {
		this(connection, VideoType.VIDEOTYPE_VIDEO);
	}

	protected VideoRxChannel(Connection connection, VideoType type) {
		super(connection);

		TrafficCounters current = RmsService.getInstance().getTrafficStats().current;
		// Camera streams count on the camera counters and anything else on the video counters;
		// rxCounter is final, so the choice holds for the channel's life.
		if (type == VideoType.VIDEOTYPE_CAMERA) {
			connection.addPacketHandler(this, current.cameraTx, current.cameraRx);
			rxCounter = current.cameraRx;
		} else {
			connection.addPacketHandler(this, current.videoTx, current.videoRx);
			rxCounter = current.videoRx;
		}
		rxCounter.startTime = SystemClock.elapsedRealtime();

		try {
			JSONObject desc = connection.getConfigSection("video");
			if (desc == null) {
				Log.e(TAG, "video description is null");
			} else {
				// optInt returns the current field value when a key is missing or is not a number,
				// so a missing width stays 0.
				decoderType = desc.optInt("codec", decoderType);
				videoWidth = desc.optInt("width", videoWidth);
				videoHeight = desc.optInt("height", videoHeight);
			}
		} catch (Exception ex) {
			Log.e(TAG, Log.getStackTraceString(ex));
		}

		decodeThread.start();
	}

	static void setLastError(String error) {
		lastError = error;
		Log.e(TAG, "VideoRxChannel: " + error);
	}

	@Override
	protected short getChannelType() {
		return 4;
	}

	@Override
	protected final void forwardData(ByteBuffer source) throws InterruptedException {
		// The payload is copied into the ring before the buffer goes back to the pool.
		if (!isDetached() && !isPaused())
			jitterBuffer.receivePacket(source);
		super.forwardData(source);
	}

	/**
	 * Called by the decoder for each picture: width x height ARGB_8888 pixels from position 0.
	 * The picture goes to the registered BitmapCallback (the viewer activity).
	 */
	public void addDecodedFrame(ByteBuffer pixels, int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// copyPixelsFromBuffer reads from the current position and needs width*height*4 bytes; for
		// example, 720x1280 needs 3686400.
		pixels.position(0);
		bitmap.copyPixelsFromBuffer(pixels);
		rxCounter.onStart();

		// Read once into a local, so a callback cleared by another thread between the check and
		// the call is never invoked as null.
		BitmapCallback callback = service.bitmapCallback;
		if (callback != null)
			callback.onBitmap(bitmap);
	}

	@Override
	protected final void close() {
		// A detached channel skips all teardown; otherwise the decode thread is interrupted before
		// waitForSignal.
		if (!isDetached()) {
			super.close();

			rxCounter.onCancel();

			decodeThread.interrupt();

			waitForSignal();
		}
	}

	public native boolean openDecoder(boolean async, int type, int width, int height);
	public native int decodeVideo(ByteBuffer data, int offset, int length, boolean frameEnd);
	public native void closeCodec(boolean async);
}
