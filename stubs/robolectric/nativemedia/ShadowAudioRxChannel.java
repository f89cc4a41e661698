// Stand-in for the device's native media library: the AudioRxChannel natives under Robolectric.
// The decoder is the pass-through PCM codec; its rate and channel count are those it was opened
// with.
package nativemedia;

import com.priralio.rms.AudioRxChannel;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AudioRxChannel.class)
public class ShadowAudioRxChannel {
	final PcmPassThrough decoder = new PcmPassThrough();

	@Implementation
	protected boolean openAudioDecoder(int codec, int rate, int channels, int pcm) {
		decoder.open(channels, rate);
		return true;
	}

	@Implementation
	protected int decodeAudio(ByteBuffer data, int length, int offset, boolean channelEnd) {
		return decoder.push(data, offset, length);
	}

	@Implementation
	protected int getAudioDecoderData(ByteBuffer buffer, int offset, int length) {
		return decoder.pull(buffer, offset, length);
	}

	@Implementation
	protected int getAudioSamplingRate() {
		return decoder.getSamplingRate();
	}

	@Implementation
	protected int getAudioChannelCount() {
		return decoder.getChannelCount();
	}

	@Implementation
	protected void closeAudioDecoder() {
		decoder.close();
	}
}
