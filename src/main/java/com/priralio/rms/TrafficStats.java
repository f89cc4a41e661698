/*
 * Holds the live per-category counters and writes them as JSON, one object per counter that has
 * data. writeTo gives video, camera and audio their bytes and duration, and control and sketch
 * also get a count. The other counters are not written.
 */
package com.priralio.rms;

import org.json.JSONException;
import org.json.JSONObject;

public final class TrafficStats {
	TrafficCounters snapshot = null;
	TrafficCounters current = new TrafficCounters(this);

	final int timeoutMs = 10000;
	long startTime = 0;
	long sessionStartTime = 0;
	long lastUpdateTime = 0;
	
	private static void putCounter(JSONObject rtObj, String tag, TrafficCounter value) throws JSONException
	{
		// Closing any open timing interval first folds the running time into durationMs, and the
		// counter stays stopped until its startTime is set again.
		value.onCancel();
		if (value.hasData())
			rtObj.put(tag, new JSONObject()
				.put("bytes", value.bytes)
				.put("duration", value.durationMs)
				);
	}
	
	private static void putCountedCounter(JSONObject rtObj, String tag, TrafficCounter value) throws JSONException
	{
		value.onCancel();
		if (value.hasData())
			rtObj.put(tag, new JSONObject()
				.put("bytes", value.bytes)
				.put("count", value.count)
				.put("duration", value.durationMs)
				);
	}
	
	final void writeTo(JSONObject rtObj) throws JSONException
	{
		putCounter(rtObj, "videoTx", current.videoTx);
		putCounter(rtObj, "videoRx", current.videoRx);
		putCounter(rtObj, "cameraTx", current.cameraTx);
		putCounter(rtObj, "cameraRx", current.cameraRx);
		putCounter(rtObj, "audioTx", current.audioTx);
		putCounter(rtObj, "audioRx", current.audioRx);
		putCountedCounter(rtObj, "controlTx", current.controlTx);
		putCountedCounter(rtObj, "controlRx", current.controlRx);
		putCountedCounter(rtObj, "sketchTx", current.sketchTx);
		putCountedCounter(rtObj, "sketchRx", current.sketchRx);
	}
}
