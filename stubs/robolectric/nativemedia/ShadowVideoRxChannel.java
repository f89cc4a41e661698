// Stand-in for the device's native media library: the VideoRxChannel natives under Robolectric.
// The decoder is FrameCodec; each decoded picture goes back to the channel through
// addDecodedFrame, as the device library hands back its output.
package nativemedia;

import com.priralio.rms.VideoRxChannel;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VideoRxChannel.class)
public class ShadowVideoRxChannel {
	@RealObject
	VideoRxChannel channel;
	private boolean open;

	@Implementation
	protected boolean openDecoder(boolean async, int type, int width, int height) {
		open = true;
		return true;
	}

	/** Returns the number of pictures decoded, or -1 when the frame can't be decoded. */
	@Implementation
	protected int decodeVideo(ByteBuffer data, int offset, int length, boolean frameEnd) {
		if (!open)
			return -1;
		try {
			FrameCodec.Frame frame = FrameCodec.decode(data, offset, length);
			channel.addDecodedFrame(frame.pixels, frame.width, frame.height);
			return 1;
		} catch (Exception ex) {
			return -1;
		}
	}

	@Implementation
	protected void closeCodec(boolean async) {
		open = false;
	}
}
