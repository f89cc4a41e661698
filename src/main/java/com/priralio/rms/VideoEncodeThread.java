/*
 * Drives the send side. After a startup delay it opens the encoder, then loops capturing the
 * screen through channel.captureScreen, serving any pending screenshot request and throttling to
 * about 110% of channel.frameRate. pause and resumeEncoding, called from other threads, gate the
 * loop through a private lock. The loop ends on interrupt, detach, a capture result of -2 or an
 * exception. The codec is then closed and channel waiters notified, and a result of -2 also
 * disconnects the service.
 */
package com.priralio.rms;

import android.util.Log;

final class VideoEncodeThread extends Thread {
	final VideoTxChannel channel;
	private Object lock = new Object();
	private boolean paused = false;

	VideoEncodeThread(VideoTxChannel channel) {
		super();

		this.channel = channel;
	}

	/**
	 * An interrupt ends the wait early and is kept for the run loop's check.
	 */
	private void awaitResume() {

		synchronized (lock) {
			boolean wasPaused = this.paused;

			while (this.paused) {
				try {
					lock.wait();
					continue;
				}
				catch (InterruptedException ex) {
					// Restores the interrupt flag that the exception cleared, so the run loop's
					// interrupted() check ends the thread.
					interrupt();
					break;
				}
			}
		}
	}

	/**
	 * Takes effect at the next awaitResume call, after the current capture has finished.
	 */
	public final void pause() {

		synchronized (lock) {
			this.paused = true;
			return;
		}
	}

	public final void resumeEncoding() {

		synchronized (lock) {
			this.paused = false;
			// notifyAll wakes the encode thread if it is blocked in awaitResume.
			lock.notifyAll();
			return;
		}
	}

	@Override
	public final void run() {
		channel.createWaitLock();

		boolean asyncEncoding = RmsService.getInstance().videoSettings.isAsyncCodec();

		// Startup delay: 2.2 s for camera, 1.2 s otherwise. An interrupt here ends the thread before
		// the codec opens.
		if (VideoTxChannel.videoType == VideoType.VIDEOTYPE_CAMERA) {
			try {
				Thread.sleep(2200L);
			}
			catch (InterruptedException ex) {
				ex.printStackTrace();
				channel.notifyWaiters();
				return;
			}
		}
		else {
			try {
				Thread.sleep(1200L);
			}
			catch (InterruptedException ex) {
				ex.printStackTrace();
				channel.notifyWaiters();
				return;
			}
		}

		if (channel.debugLog) {
			Log.i(VideoTxChannel.TAG, VideoTxChannel.class.toString() + "openVideoEncoder");
		}

		if (channel.openEncoder(asyncEncoding, VideoTxChannel.codecType, channel.width, channel.height, channel.bitRate, channel.iFrameInterval, channel.frameRate, channel.encoderProfile)) {

			if (channel.debugLog) {
				Log.i(VideoTxChannel.TAG, VideoTxChannel.class.toString() + "setMaxCaptureLayer");
			}

			channel.setMaxCaptureLayer(VideoTxChannel.maxCaptureLayer);

			// Rates are kept in tenths of fps, because curFps * thresholdMillis / elapsed scales
			// frames to frames per 10 s. minFps is 110% of frameRate in those units, and minMillis
			// is the frame interval at that rate. With frameRate 30, minFps is 330 and minMillis
			// is 10000/330 = 30 ms.
			int thresholdMillis = 10000;
			int targetFps = channel.frameRate;
			int minFps = 11 * targetFps;
			int minMillis = thresholdMillis / minFps;
			int curFps = 0;

			int captureResult = 0;

			long tickStart = System.currentTimeMillis();
			boolean captureError = false;
			boolean sleepRequired = false;
			long sleepTimeMs = 0L;

			while (true) {
				if (interrupted() || channel.isDetached()) {
					break;
				}

				try {
					// Waits in 100 ms steps until the encoder has more than one output buffer
					// queued.
					if (channel.outputBuffers.size() <= 1) {
						Log.d(VideoTxChannel.TAG, "VideoTxChannel EncodeThread wait for buffer");
						sleep(100L);
						continue;
					}

					if (channel.debugLog) {
						Log.i(VideoTxChannel.TAG, "captureScreen");
					}

					long timestamp = System.currentTimeMillis();
					boolean bufferChanged = true;
					// A result of -1 is retried after 100 ms. A result of -2 sets captureError and
					// leaves the loop, which leads to a disconnect.
					captureResult = channel.captureScreen(bufferChanged);

					if (captureResult == -1) {
						Log.e(VideoTxChannel.TAG, "captureScreen error: ");
						sleep(100L);
						continue;
					}

					if (captureResult == -2) {
						captureError = true;
						break;
					}

					ScreenshotTask task = channel.screenshotTask;
					if (task != null) {
						// Locking the task and checking that it is still the current one skips a
						// request that was replaced or cleared after it was read. notifyAll wakes
						// the requester waiting on the task.
						synchronized (task) {
							if (channel.screenshotTask == task) {
								task.capture();
								task.notifyAll();
							}
						}
					}

					++curFps;
					long currentMillis = System.currentTimeMillis();
					VideoTxChannel.getTxTrafficListener(VideoTxChannel.videoType).onStart();

					channel.trafficStats.startTime += currentMillis - timestamp;

					// Re-measure the capture rate (in tenths of fps) every 3 seconds
					if ((tickStart + thresholdMillis / 10 * 3) < currentMillis) {

						long elapsedMillis = currentMillis - tickStart;
						// For example, 150 captures in 3010 ms give 150*10000/3010 = 498. That is
						// above minFps 330, so sleepTimeMs = 30 - 10000/498 = 30 - 20 = 10 ms per
						// frame.
						int rawEncodingFps = (int) (curFps * thresholdMillis / elapsedMillis);

						tickStart = currentMillis;
						curFps = 0;

						if (rawEncodingFps > minFps) {
							sleepRequired = true;
							sleepTimeMs = minMillis - thresholdMillis / rawEncodingFps;
						}
						else {
							sleepRequired = false;
						}
					}

					// Throttle while capturing faster than the target rate
					if (sleepRequired) {
						sleep(sleepTimeMs);
					}

					// Blocks here while the thread is paused.
					awaitResume();
					continue;
				}
				catch (InterruptedException ex) {
					Log.i(VideoTxChannel.TAG, "encoding thread interrupted");
					// An interrupt ends the loop without a disconnect.
					captureError = false;
				}
				catch (Exception exx) {
					Log.e(VideoTxChannel.TAG, "encoding thread exception: " + Log.getStackTraceString(exx));
				}

				break;
			}

			try {
				// Waits 200 ms before closing the codec.
				Thread.sleep(200);
			}
			catch (InterruptedException ex) {
				// Do nothing
			}

			channel.closeCodec(RmsService.getInstance().videoSettings.isAsyncCodec());

			if (captureError) {
				RmsService.getInstance().disconnect();
			}

			channel.notifyWaiters();

			Log.i(VideoTxChannel.TAG, "VideoEncoder closed.");

			return;
		}
		else {
			// When the encoder fails to open, the error is reported to the channel and waiters are
			// still notified, so they do not stay blocked.
			Log.e(VideoTxChannel.TAG, "JniContext.openVideoEncoder failed");
			VideoTxChannel.setLastError("openVideoEncoder failed.");
			channel.onChannelException();
			channel.notifyWaiters();

			return;
		}
	}
}
