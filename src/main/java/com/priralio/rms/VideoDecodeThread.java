/*
 * Runs the receive side's decode loop. It opens the decoder, then repeatedly takes the next
 * finished frame length from the jitter buffer's queue, copies that frame out of the ring buffer
 * and passes it to channel.decodeVideo. The copy runs under the jitter buffer's lock, which
 * receivePacket also uses, while decoding runs outside it so packets keep arriving. On interrupt,
 * detach or an exception, the loop ends, the codec is closed and waiters are notified.
 */
package com.priralio.rms;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

final class VideoDecodeThread extends Thread {
	final VideoRxChannel channel;

	VideoDecodeThread(VideoRxChannel channel) {
		super();

		this.channel = channel;
	}

	@Override
	public final void run() {
		channel.createWaitLock();
		boolean asyncDecoding = RmsService.getInstance().videoSettings.isAsyncCodec();
		boolean openResult = channel.openDecoder(asyncDecoding, channel.decoderType, channel.videoWidth, channel.videoHeight);

		if (!openResult) {
			Log.e(VideoRxChannel.TAG, toString() + " JniContext.openVideoDecoder failed");
			VideoRxChannel.setLastError("openVideoDecoder failed");
			channel.onChannelException();
		}

		while (!interrupted() && !channel.isDetached()) {

			try {
				JitterBuffer mJitterBuffer = channel.jitterBuffer;
				// Blocks until receivePacket queues a completed frame; an interrupt here ends the
				// loop.
				int size = (Integer) mJitterBuffer.frameQueue.take();

				synchronized (mJitterBuffer) {
					int startPos = mJitterBuffer.readPos;

					((Buffer) mJitterBuffer.decodeBuffer).position(0);

					// A frame that crosses the end of the ring is copied in two parts. With
					// startPos 10 bytes before the end and size 25, 10 bytes come from the tail
					// and lap is 15 bytes from the start.
					if (VideoRxChannel.BUFFER_SIZE > (startPos + size)) {
						mJitterBuffer.decodeBuffer.put(mJitterBuffer.ringBuffer.array(), startPos, size);
					}
					else {
						mJitterBuffer.decodeBuffer.put(mJitterBuffer.ringBuffer.array(), startPos, VideoRxChannel.BUFFER_SIZE - startPos);
						int lap = size - (VideoRxChannel.BUFFER_SIZE - startPos);
						mJitterBuffer.decodeBuffer.put(mJitterBuffer.ringBuffer.array(), 0, lap);
					}

					mJitterBuffer.bufferedSize -= size;

					if (mJitterBuffer.bufferedSize < 0) {
						Log.e(VideoRxChannel.TAG, "VideoRxChannel..queue...something wrong..mSize=" + mJitterBuffer.bufferedSize + ", size=" + size);
					}

					mJitterBuffer.readPos += size;

					if (mJitterBuffer.readPos > VideoRxChannel.BUFFER_SIZE) {
						mJitterBuffer.readPos -= VideoRxChannel.BUFFER_SIZE;
					}
				}

				ByteBuffer packet = mJitterBuffer.decodeBuffer;
				// After the puts, position equals the frame's byte count, so it serves as the
				// length passed to decodeVideo.
				int packetSize = mJitterBuffer.decodeBuffer.position();

				if (mJitterBuffer.channel.debugLog) {
					Log.d(VideoRxChannel.TAG, " decodeVideo start " + packetSize + " bytes");
				}

				int decodedBuffers = mJitterBuffer.channel.decodeVideo(packet, 0, packetSize, true);

				if (decodedBuffers < 0) {
					Log.e(VideoRxChannel.TAG, " decodeVideo return " + decodedBuffers);
				}

				if (mJitterBuffer.channel.debugLog) {
					Log.d(VideoRxChannel.TAG, " decodeVideo done");
				}
			}
			catch (InterruptedException ex) {
				Log.i(VideoRxChannel.TAG, "decoding thread interrupted");
				break;
			}
			catch (Exception ex) {
				Log.e(VideoRxChannel.TAG, "decoding thread exception: " + Log.getStackTraceString(ex));
				break;
			}
		}

		try {
			// Waits 200 ms, then closes the codec using the async setting read afresh. It then
			// wakes whatever waits on the channel through notifyWaiters.
			Thread.sleep(200L);
		}
		catch (InterruptedException ex) {
			// Do nothing
		}

		channel.closeCodec(RmsService.getInstance().videoSettings.isAsyncCodec());
		channel.notifyWaiters();

		Log.i(VideoRxChannel.TAG, "VideoDecoder closed.");
	}
}
