/*
 * Plays PCM buffers on an AudioTrack from its own thread and returns each buffer to the channel's
 * renderBufferQueue pool once it has been written. enqueue feeds a bounded renderQueue and starts
 * the thread. run builds the track, then loops through take, write, recycle and a pause check.
 * pause and unpause only flip a flag under pauseLock; the render thread itself flushes and
 * restarts the track.
 */
package com.priralio.rms;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingDeque;

final class AudioRenderThread extends Thread {
	final AudioRxChannel channel;
	/**
	 * Non-null only below API 14; buffers are then copied here, so none may exceed 32768 bytes.
	 */
	ByteBuffer convertBuffer = null;
	private Object pauseLock = new Object();
	private boolean paused = false;
	AudioTrack track = null;
	boolean playing = false;
	int bufferSize;
	int bufferedBytes = 0;
	FileOutputStream dumpStream = null;
	/**
	 * Capacity 40: enqueue blocks the producer while the renderer is that far behind.
	 */
	LinkedBlockingDeque renderQueue = new LinkedBlockingDeque(40);

	public AudioRenderThread(AudioRxChannel audioRxChannel) {
		super();
		channel = audioRxChannel;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Below API 14 the data is copied into a separate heap buffer before writing.
			convertBuffer = ByteBuffer.allocate(32768);
		}
	}
	
	/**
	 * Returns false only when interrupted while paused, which ends run. On a pending pause it
	 * flushes the track and moves queued buffers back to the pool, discarding their audio. It then
	 * waits for unpause and restarts the track.
	 */
	private boolean waitIfPaused() {
		synchronized (pauseLock) {
			boolean result = paused;
			if (paused) {
				Log.i(AudioRxChannel.logTag,
						"AudioRxChannel.RenderThread:doPause)+");
				if (track != null) {
					try {
						playing = false;
						bufferedBytes = 0;
						track.pause();
						track.flush();
						ByteBuffer buffer;
						try {
							while (renderQueue.size() > 0) {
								buffer = (ByteBuffer) renderQueue.take();
								channel.renderBufferQueue.put(buffer);
							}
						} catch (InterruptedException ex) {
							Log.i(AudioRxChannel.logTag,
									"AudioRxChannel.RenderThread:doPause) InterruptedException !!!!!!!!!!");
						}
					} catch (IllegalStateException e) {
						Log.e(AudioRxChannel.logTag,Log.getStackTraceString(e));
					}

					
				}
			}

			while (paused) {
				try {
					pauseLock.wait();
				} catch (InterruptedException ex) {
					Log.i(AudioRxChannel.logTag,
							"AudioRxChannel.RenderThread:waitIfPaused) InterruptedException !!!!!!!!!!");
					return false;
				}
			}

			if (result) {
				Log.i(AudioRxChannel.logTag,
						"AudioRxChannel.RenderThread:doResume)+");
				if (track != null) {
					try {
						track.play();
					} catch (IllegalStateException e) {
						Log.e(AudioRxChannel.logTag,Log.getStackTraceString(e));
					}
				}
			}
			return true;
		}
	}

	public final void pause() {
		synchronized (pauseLock) {
			paused = true;
		}
	}

	/**
	 * Starts the thread once more than 5 buffers are queued, for example on the sixth enqueue, so
	 * playback begins with a backlog.
	 */
	public final void enqueue(ByteBuffer buffer) throws InterruptedException {
		renderQueue.put(buffer);
		if (AudioRxChannel.verbose) {
			Log.d(AudioRxChannel.logTag, "AudioRxChannel add render buffer "
					+ buffer.remaining() + " bytes, queue " + renderQueue.size());
		}
		if (!this.isAlive() && renderQueue.size() > 5) {
			super.start();
		}

	}

	public final void unpause() {
		synchronized (pauseLock) {
			paused = false;
			pauseLock.notifyAll();
		}
	}

	
	public final void interrupt() {
		super.interrupt();
		Log.i(AudioRxChannel.logTag,
				"AudioRxChannel.RenderThread:interrupt)-");
	}

	public final void run() {
		ByteBuffer outputBuffer;
		if (track == null) {
			int samplingRate = channel.getAudioSamplingRate();
			int channels = channel.getAudioChannelCount();
			int format = channel.pcmFormat;
			// With a negative rate or count no track is made, but the loop still takes and
			// recycles buffers, discarding the audio.
			if (samplingRate >= 0 && channels >= 0) {
				int channelConfig = channel.channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO
						: AudioFormat.CHANNEL_OUT_STEREO;
				bufferSize = AudioTrack.getMinBufferSize(samplingRate,
						channelConfig, format);

				track = new AudioTrack(
						AudioManager.STREAM_MUSIC, samplingRate,
						channelConfig, format, bufferSize * 4,
						AudioTrack.MODE_STREAM);

				Log.i(AudioRxChannel.logTag,
						"create AudioTrack.."
								+ "sampling:"
								+ samplingRate + ", channels:" + channels
								+ ", format:" + format);
			} else {
				Log.i(AudioRxChannel.logTag,
						"AudioRxChannel is not ready, samplingrate="
								+ samplingRate + " channels=" + channels);
			}
		}

		// interrupted() also clears the flag; the loop also ends on InterruptedException,
		// IllegalMonitorStateException or a false waitIfPaused.
		while (!this.interrupted()) {
			try {
				if (renderQueue.size() == 0 && AudioRxChannel.verbose) {
					Log.d(AudioRxChannel.logTag,
							"AudioRxChannel render buffer under run");
				}
				ByteBuffer buffer = (ByteBuffer) renderQueue.take();
				if (AudioRxChannel.verbose) {
					Log.d(AudioRxChannel.logTag,
							"AudioRxChannel render start " + buffer.remaining()
							+ " bytes");
				}
				if (track != null) {
					// Read first, because put on the copy path consumes the buffer's remaining
					// bytes.
					int size = buffer.remaining();
					if (convertBuffer != null) {
						outputBuffer = convertBuffer;
						outputBuffer.position(0);
						convertBuffer.put(buffer);
					} else {
						outputBuffer = buffer;
					}
					// Writes from index 0 of the backing array, so each buffer's data must start
					// there.
					track.write(outputBuffer.array(), 0,
							size);
					if (!playing) {
						bufferedBytes += size;
						// Playback waits for four minimum track buffers: with a 3528-byte minimum
						// and 4096-byte buffers it starts on the fourth write, since 16384 >
						// 14112.
						if (bufferedBytes > bufferSize * 4) {
							track.play();
							playing = true;
							Log.i(AudioRxChannel.logTag, "play AudioTrack");
						}
					}
				}

				if (AudioRxChannel.verbose) {
					Log.d(AudioRxChannel.logTag, "AudioRxChannel render done ");
				}

				channel.renderBufferQueue.put(buffer);
				if (AudioRxChannel.verbose) {
					Log.i(AudioRxChannel.logTag, "AudioRxChannel put to mRenderBufferQueue count = " + channel.renderBufferQueue.size());
				}

				// Checked only after a buffer is handled, so a pause takes effect once the next
				// buffer has been written.
				if (!waitIfPaused()) {
					break;
				}

			} catch (InterruptedException e) {
				Log.i(AudioRxChannel.logTag,
						"AudioRxChannel.RenderThread:run) InterruptedException !!!!!!!!!!");
				break;
			} catch (IllegalMonitorStateException e) {
				Log.e(AudioRxChannel.logTag,Log.getStackTraceString(e));
				break;
			}
		}

		if (track != null) {
			try {
				track.stop();
				track.release();
				track = null;
			} catch (Exception e) {
				Log.i(AudioRxChannel.logTag,Log.getStackTraceString(e));
			}
		}

		Log.i(AudioRxChannel.logTag,
				"AudioRxChannel.RenderThread:deinit)---");
		// Buffers still queued are dropped here rather than returned to the pool.
		channel.renderBufferQueue.clear();
		renderQueue.clear();
	}

}
