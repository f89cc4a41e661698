/*
 * Base for session messages sent and retried on the elapsedRealtime clock. Each has a type, a due
 * time and a failure count, and subclasses supply the payload through toString.
 */
package com.priralio.rms;

import android.os.SystemClock;

abstract class TimedMessage {
	final UdpConnectionBuilder session;
	final int type;
	final boolean oneShot;
	final int intervalMs;
	long nextTimeMs;
	int failCount;
	int maxFails;
	int retryIntervalMs;

	TimedMessage(UdpConnectionBuilder mgr, int typeID) {
		this(mgr, typeID, false, 0);
	}

	TimedMessage(UdpConnectionBuilder mgr, int typeID, boolean isOneShot, int delayMs) {
		session = mgr;
		failCount = 0;
		type = typeID;
		oneShot = isOneShot;
		intervalMs = delayMs;
		nextTimeMs = 0;
		maxFails = UdpConnectionBuilder.TRY_COUNT;
		retryIntervalMs = UdpConnectionBuilder.TRY_INTERVAL;
	}

	final void delay(int timeout) {
		failCount = 0;
		nextTimeMs = SystemClock.elapsedRealtime() + timeout;
	}

	/**
	 * Returns true while not yet due. Once due, each call counts an attempt, reschedules by
	 * retryIntervalMs and returns sendMessage's result; it returns false once maxFails is
	 * exceeded.
	 */
	boolean trySend() {
		long now = SystemClock.elapsedRealtime();
		if (now < nextTimeMs) {
			return true;
		} else {
			if (checkFailures()) {
				nextTimeMs = SystemClock.elapsedRealtime() + retryIntervalMs;
				return session.sendMessage(this.toString());
			}
			return false;
		}
	}

	/**
	 * With maxFails 3, calls one to three pass and the fourth logs and returns false.
	 */
	final boolean checkFailures() {
		failCount++;
		if (failCount > maxFails) {
			session.logError("fail to send : " + this.toString());
			return false;
		}
		return true;
	}

	/**
	 * A zero interval on a message not flagged oneShot is only logged.
	 */
	final void reset() {
		if (!oneShot && intervalMs == 0) {
			session.logError("wrong message...:" + this.toString());// just
																	// assert!!
		}

		failCount = 0;
		nextTimeMs = SystemClock.elapsedRealtime() + intervalMs;
	}

}
