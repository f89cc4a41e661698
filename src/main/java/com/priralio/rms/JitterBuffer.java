/*
 * Reassembles incoming video packets into whole frames in a ring buffer and hands each finished
 * frame's length to the decode thread through frameQueue. receivePacket appends payloads at
 * writePos while VideoDecodeThread reads from readPos. Both hold this object's lock while touching
 * the positions and bufferedSize. A sequence gap discards the partial frame and skips ahead to the
 * next end-of-frame marker.
 */
package com.priralio.rms;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingDeque;

final class JitterBuffer {
	final VideoRxChannel channel;
	final int capacity;
	final boolean enabled;
	int readPos;
	int writePos;
	int bufferedSize;
	ByteBuffer ringBuffer;
	ByteBuffer decodeBuffer;
	LinkedBlockingDeque frameQueue;
	int pendingFrameBytes;
	boolean skippingFrame;
	int expectedSeq;

	JitterBuffer(VideoRxChannel channel) {
		super();

		this.channel = channel;
		capacity = 100;
		enabled = false;
		readPos = 0;
		writePos = 0;
		bufferedSize = 0;
		pendingFrameBytes = 0;
		skippingFrame = false;
		expectedSeq = 0;

		ringBuffer = ByteBuffer.allocate(VideoRxChannel.BUFFER_SIZE);
		decodeBuffer = ByteBuffer.allocateDirect(VideoTxChannel.FRAME_BUFFER_SIZE);
		frameQueue = new LinkedBlockingDeque(capacity);
	}

	final synchronized void receivePacket(ByteBuffer packet) {

		// Bytes 2-3 hold an unsigned 16-bit sequence number. The bytes from the packet's position
		// onward are stored as payload.
		int packetSeq = packet.getShort(2) & 0xFFFF;

		if (!skippingFrame && packetSeq != expectedSeq) {
			Log.e(VideoRxChannel.TAG, "VideoRxChannel sequece number mismatch. seq=" + packetSeq + ", expected=" + expectedSeq);
			skippingFrame = true;
			// Rewinds over the partial frame's bytes so the next complete frame overwrites them.
			// For example, writePos 5 after 20 pending bytes gives -15, which is wrapped by adding
			// BUFFER_SIZE.
			bufferedSize -= pendingFrameBytes;
			writePos -= pendingFrameBytes;

			if (writePos < 0) {
				writePos += VideoRxChannel.BUFFER_SIZE;
			}

			((Buffer) ringBuffer).position(writePos);
			pendingFrameBytes = 0;
		}

		expectedSeq = packetSeq + 1;

		// Wraps after 65535, so a packet numbered 65535 expects 0 next.
		if (expectedSeq > 65535) {
			expectedSeq = 0;
		}

		if (!skippingFrame) {
			int size = packet.remaining();

			// Splits a payload that runs past the end of the ring. With 10 bytes left and size 25,
			// 10 bytes fill the tail, the position moves to 0 and 15 bytes land at the start,
			// leaving writePos at 15. The packet must be array-backed because packet.array() is
			// used.
			if (VideoRxChannel.BUFFER_SIZE < (writePos + size)) {
				ringBuffer.put(packet.array(), packet.position(), VideoRxChannel.BUFFER_SIZE - writePos);
				((Buffer) packet).position(packet.position() + VideoRxChannel.BUFFER_SIZE - writePos);
				((Buffer) ringBuffer).position(0);
			}

			ringBuffer.put(packet);
			pendingFrameBytes += size;
			writePos = ringBuffer.position();
			bufferedSize += size;
		}

		byte flags = packet.get(1);

		// Bit 0x80 of byte 1 ends a frame. A skipped frame also ends here, so the packet after it
		// starts a clean frame.
		if ((flags & 0x80) != 0) {

			if (skippingFrame) {
				Log.e(VideoRxChannel.TAG, "skip corrupted frame..");
				skippingFrame = false;
			}
			else {
				// With 100 lengths queued the frame is dropped: writePos rewinds over it, as on a gap.
				if (!frameQueue.offer(pendingFrameBytes)) {
					Log.e(VideoRxChannel.TAG, "frame queue full, frame dropped");
					bufferedSize -= pendingFrameBytes;
					writePos = (writePos - pendingFrameBytes + VideoRxChannel.BUFFER_SIZE) % VideoRxChannel.BUFFER_SIZE;
					((Buffer) ringBuffer).position(writePos);
				}
				pendingFrameBytes = 0;
			}
		}
	}
}
