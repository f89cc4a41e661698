/*
 * Groups twelve TrafficCounter instances, all tied to one TrafficStats owner. Each of video,
 * camera, audio, sketch, control and other traffic has a sent counter and a received counter. The
 * copy constructor duplicates every counter's totals.
 */
package com.priralio.rms;

final class TrafficCounters {
	TrafficCounters(TrafficStats owner)
	{
		this.owner = owner;
		videoTx = new TrafficCounter(owner);
		videoRx = new TrafficCounter(owner);
		cameraTx = new TrafficCounter(owner);
		cameraRx = new TrafficCounter(owner);
		audioTx = new TrafficCounter(owner);
		audioRx = new TrafficCounter(owner);
		sketchTx = new TrafficCounter(owner);
		sketchRx = new TrafficCounter(owner);
		controlTx = new TrafficCounter(owner);
		controlRx = new TrafficCounter(owner);
		otherTx = new TrafficCounter(owner);
		otherRx = new TrafficCounter(owner);
	}
	
	TrafficCounters(TrafficStats owner, TrafficCounters src)
	{
		this.owner = owner;
		// With a null src every counter field is left null, whereas the one-argument constructor
		// creates empty counters.
		if (src != null)
		{
			videoTx = new TrafficCounter(owner, src.videoTx);
			videoRx = new TrafficCounter(owner, src.videoRx);
			cameraTx = new TrafficCounter(owner, src.cameraTx);
			cameraRx = new TrafficCounter(owner, src.cameraRx);
			audioTx = new TrafficCounter(owner, src.audioTx);
			audioRx = new TrafficCounter(owner, src.audioRx);
			sketchTx = new TrafficCounter(owner, src.sketchTx);
			sketchRx = new TrafficCounter(owner, src.sketchRx);
			controlTx = new TrafficCounter(owner, src.controlTx);
			controlRx = new TrafficCounter(owner, src.controlRx);
			otherTx = new TrafficCounter(owner, src.otherTx);
			otherRx = new TrafficCounter(owner, src.otherRx);
		}
	}

	final TrafficStats owner;

	TrafficCounter videoTx;
	TrafficCounter videoRx;
	TrafficCounter cameraTx;
	TrafficCounter cameraRx;
	TrafficCounter audioTx;
	TrafficCounter audioRx;
	TrafficCounter sketchTx;
	TrafficCounter sketchRx;
	TrafficCounter controlTx;
	TrafficCounter controlRx;
	TrafficCounter otherTx;
	TrafficCounter otherRx;
}
