/*
 * Holds up to ten touch samples as parallel arrays of pointer id, x and y, with count and index
 * exposed as public fields for callers.
 */
package com.priralio.rms;

public final class TouchSampleBuffer {
	public int count;
	public int index;
	public int[] pointerIds;
	public float[] xs;
	public float[] ys;
	final VideoDecoderActivity activity;

	public TouchSampleBuffer(VideoDecoderActivity activity) {
		super();

		this.activity = activity;

		count = 0;
		index = 0;
		pointerIds = null;
		xs = null;
		ys = null;

		pointerIds = new int[10];
		xs = new float[10];
		ys = new float[10];
	}
}
