// Stand-in for the device's hardware video codec: a lossless coding of ARGB_8888 pictures. A
// frame is the width and height as two big-endian ints, then the pixels compressed with Deflate,
// so the viewer gets the sharer's exact pixels.
package nativemedia;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

final class FrameCodec {
	private FrameCodec() {
	}

	/** Codes the picture into out from position 0; returns the size, or 0 when it doesn't fit. */
	static int encode(Bitmap picture, ByteBuffer out) {
		ByteBuffer pixels = ByteBuffer.allocate(picture.getWidth() * picture.getHeight() * 4);
		picture.copyPixelsToBuffer(pixels);
		Deflater deflater = new Deflater(Deflater.BEST_SPEED);
		deflater.setInput(pixels.array());
		deflater.finish();
		byte[] packed = new byte[out.capacity() - 8];
		int size = deflater.deflate(packed);
		boolean fits = deflater.finished();
		deflater.end();
		if (!fits)
			return 0;
		ByteBuffer target = out.duplicate();
		target.clear();
		target.putInt(picture.getWidth());
		target.putInt(picture.getHeight());
		target.put(packed, 0, size);
		return 8 + size;
	}

	/** Width, height and the pixels of a coded frame held in data[offset, offset + length). */
	static Frame decode(ByteBuffer data, int offset, int length) throws DataFormatException {
		ByteBuffer source = data.duplicate();
		source.limit(offset + length);
		source.position(offset);
		Frame frame = new Frame();
		frame.width = source.getInt();
		frame.height = source.getInt();
		byte[] packed = new byte[source.remaining()];
		source.get(packed);
		frame.pixels = ByteBuffer.allocate(frame.width * frame.height * 4);
		Inflater inflater = new Inflater();
		inflater.setInput(packed);
		int size = inflater.inflate(frame.pixels.array());
		inflater.end();
		if (size != frame.pixels.capacity())
			throw new DataFormatException("short frame: " + size + " bytes");
		return frame;
	}

	static final class Frame {
		int width;
		int height;
		ByteBuffer pixels;
	}
}
