/*
 * Accumulates totals for one traffic stream through ConnectionCallback events: an event count
 * (onStart), bytes (onProgress), lost packets (onError) and active time. Active time runs from
 * onFinish, or from a directly set startTime, until onCancel. minus gives the per-field difference
 * between two counters.
 */
package com.priralio.rms;

import android.os.SystemClock;

final class TrafficCounter implements ConnectionCallback {
	final TrafficStats owner;
	long durationMs = 0;
	int bytes = 0;
	int lost = 0;
	int count = 0;
	long startTime = -1;

	TrafficCounter(TrafficStats owner)
	{
		this.owner = owner;
	}
	
	/**
	 * Copies only the totals; the copy starts with no open timing interval.
	 */
	TrafficCounter(TrafficStats owner, TrafficCounter src)
	{
		this.owner = owner;
		this.durationMs = src.durationMs;
		this.bytes = src.bytes;
		this.lost = src.lost;
		this.count = src.count;
	}
	
	final TrafficCounter minus(TrafficCounter src)
	{
		TrafficCounter result;
		if (src == null)
		{
			// A null src yields a plain copy of this counter's totals.
			result = new TrafficCounter(owner, this);
		}
		else
		{
			result = new TrafficCounter(owner);
			result.durationMs = this.durationMs - src.durationMs;
			result.bytes = this.bytes - src.bytes;
			result.lost = this.lost - src.lost;
			result.count = this.count - src.count;
		}
		return result;
	}
	
	@Override
	public final void onStart()
	{
		++count;
	}
	
	@Override
	public final void onProgress(int value)
	{
		bytes += value;
	}
	
	@Override
	public final void onFinish()
	{
		startTime = SystemClock.elapsedRealtime();
	}
	
	@Override
	public final void onError(int value)
	{
		lost += value;
	}
	
	@Override
	public final void onCancel()
	{
		// A startTime of -1 or 0 means no interval is open, so repeated onCancel calls add
		// nothing.
		if (startTime > 0)
			durationMs += SystemClock.elapsedRealtime() - startTime;
		startTime = -1;
	}
	
	final boolean hasData()
	{
		return (bytes != 0) || (durationMs > 0);
	}
}
