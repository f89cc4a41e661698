/*
 * Flips the activity's inputConnectedStub flag and then tells the activity that its input channel
 * changed, so the handler sees the new value.
 */
package com.priralio.rms;

final class ToggleFlagRunnable implements Runnable {
	final VideoDecoderActivity activity;

	ToggleFlagRunnable(VideoDecoderActivity activity) {
		super();

		this.activity = activity;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		activity.inputConnectedStub = !activity.inputConnectedStub;
		activity.onInputChannelChanged();
	}
}
