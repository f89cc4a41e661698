/*
 * Enables the screen controller's surface when the activity has a bound service and skipPopups is
 * set; otherwise it does nothing.
 */
package com.priralio.rms;

final class VideoStartRunnable implements Runnable {
	final VideoDecoderActivity activity;

	VideoStartRunnable(VideoDecoderActivity activity) {
		super();

		this.activity = activity;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		if ((activity.rmsService != null) && activity.skipPopups) {
			activity.rmsService.screenController.setSurfaceEnabled(true);
		}
	}
}
