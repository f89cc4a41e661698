// Stand-in for the device's native media library: the audio codec, as pass-through PCM.
// Encoding keeps the bytes it is given and decoding gives them back unchanged; each call hands
// out at most 8192 bytes, the size of one audio packet.
package nativemedia;

import java.nio.ByteBuffer;
import java.util.Arrays;

final class PcmPassThrough {
	static final int MAX_OUTPUT = 8192;

	private byte[] pending = new byte[MAX_OUTPUT];
	private int count;
	private boolean open;
	private int samplingRate = -1;
	private int channelCount = -1;

	synchronized void open(int channels, int rate) {
		channelCount = channels;
		samplingRate = rate;
		count = 0;
		open = true;
	}

	synchronized void close() {
		open = false;
		count = 0;
	}

	/** Takes length bytes of data from offset on; the buffer's position stays. -1 when closed. */
	synchronized int push(ByteBuffer data, int offset, int length) {
		if (!open)
			return -1;
		if (count + length > pending.length)
			pending = Arrays.copyOf(pending, Math.max(count + length, pending.length * 2));
		ByteBuffer source = data.duplicate();
		source.limit(offset + length);
		source.position(offset);
		source.get(pending, count, length);
		count += length;
		return length;
	}

	/** Writes what is pending into out from offset on, at most max bytes, and returns the count. */
	synchronized int pull(ByteBuffer out, int offset, int max) {
		int size = Math.min(Math.min(count, max), Math.min(MAX_OUTPUT, out.capacity() - offset));
		if (size <= 0)
			return 0;
		ByteBuffer target = out.duplicate();
		target.clear();
		target.position(offset);
		target.put(pending, 0, size);
		count -= size;
		System.arraycopy(pending, size, pending, 0, count);
		return size;
	}

	synchronized int getSamplingRate() {
		return samplingRate;
	}

	synchronized int getChannelCount() {
		return channelCount;
	}
}
