// Stand-in for the device's native media library: the AudioTxChannel natives under Robolectric.
// The encoder is the pass-through PCM codec. The system-audio hook exists only when a test turns
// it on (ShadowJniContext.setAudioHookAvailable); then, while started, it captures the emulated
// system mix, which is silent, and hands each 20 ms of it through the encoder of the channel that
// opened one last to that channel's getFreeBuffer / addUsedBuffer, as the device library does.
// The music volume passed to setAudioVolumeState is recorded; whether audio is playing is a flag
// that a test sets.
package nativemedia;

import com.priralio.rms.AudioTxChannel;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(AudioTxChannel.class)
public class ShadowAudioTxChannel {
	static final int HOOK_SAMPLE_RATE = 48000;

	private static ShadowAudioTxChannel hookTarget;
	private static HookClient hookClient;
	private static int audioVolume;
	private static boolean audioPlaying;

	@RealObject
	AudioTxChannel channel;
	final PcmPassThrough encoder = new PcmPassThrough();

	static synchronized void reset() {
		stopAudioHookClient();
		hookTarget = null;
		audioVolume = 0;
		audioPlaying = false;
	}

	/** Only a test's own call says that audio is playing. */
	public static void setAudioPlaying(boolean playing) {
		ShadowJniContext.resetForNewTest();
		synchronized (ShadowAudioTxChannel.class) {
			audioPlaying = playing;
		}
	}

	/** The music volume last passed to setAudioVolumeState. */
	public static int getAudioVolume() {
		ShadowJniContext.resetForNewTest();
		synchronized (ShadowAudioTxChannel.class) {
			return audioVolume;
		}
	}

	@Implementation
	protected boolean openAudioEncoder(int codec, int rate, int channels, int pcm) {
		encoder.open(channels, rate);
		synchronized (ShadowAudioTxChannel.class) {
			hookTarget = this;
		}
		return true;
	}

	@Implementation
	protected int encodeAudio(ByteBuffer data, int length, int offset, boolean channelEnd) {
		return encoder.push(data, offset, length);
	}

	@Implementation
	protected int getAudioEncoderData(ByteBuffer buffer, int offset, int length) {
		return encoder.pull(buffer, offset, length);
	}

	@Implementation
	protected void closeAudioEncoder() {
		encoder.close();
		synchronized (ShadowAudioTxChannel.class) {
			if (hookTarget == this)
				hookTarget = null;
		}
	}

	@Implementation
	protected static boolean openAudioHookClient() {
		return ShadowJniContext.hookAvailable();
	}

	@Implementation
	protected static int getAudioHookClientSampleRate() {
		return HOOK_SAMPLE_RATE;
	}

	@Implementation
	protected static boolean startAudioHookClient() {
		if (!ShadowJniContext.hookAvailable())
			return false;
		synchronized (ShadowAudioTxChannel.class) {
			if (hookTarget == null)
				return false;
			stopAudioHookClient();
			hookClient = new HookClient(hookTarget);
			Thread thread = new Thread(hookClient, "AudioHookClient");
			thread.setDaemon(true);
			thread.start();
			return true;
		}
	}

	@Implementation
	protected static synchronized void stopAudioHookClient() {
		if (hookClient != null)
			hookClient.running = false;
		hookClient = null;
	}

	@Implementation
	protected static boolean setAudioVolumeState(int volume, int unused) {
		ShadowJniContext.resetForNewTest();
		synchronized (ShadowAudioTxChannel.class) {
			audioVolume = volume;
		}
		return true;
	}

	@Implementation
	protected static boolean isAdudioPlaying() {
		ShadowJniContext.resetForNewTest();
		synchronized (ShadowAudioTxChannel.class) {
			return audioPlaying;
		}
	}

	private static final class HookClient implements Runnable {
		final ShadowAudioTxChannel target;
		volatile boolean running = true;

		HookClient(ShadowAudioTxChannel target) {
			this.target = target;
		}

		@Override
		public void run() {
			int channels = target.encoder.getChannelCount();
			ByteBuffer silence = ByteBuffer.allocate(HOOK_SAMPLE_RATE / 50 * channels * 2);
			try {
				while (running) {
					Thread.sleep(20);
					if (target.encoder.push(silence, 0, silence.capacity()) < 0)
						break;
					ByteBuffer buffer = target.channel.getFreeBuffer();
					if (buffer == null || !running)
						continue;
					int offset = target.channel.getBufferOffset();
					int size = target.encoder.pull(buffer, offset, buffer.capacity() - offset);
					target.channel.addUsedBuffer(buffer, size);
				}
			} catch (InterruptedException ex) {
			}
		}
	}
}
