/*
 * Holds the owning service and a ConcurrentLinkedQueue of pong times, so several threads can add
 * and read times without extra locking.
 */
package com.priralio.rms;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Agent liveness watch: PongReceiver records the time of each pong from the agent app here.
 */
final class KeepAliveThread extends Thread {
	final RmsService service;
	final Queue<Long> pongQueue = new ConcurrentLinkedQueue<Long>();

	KeepAliveThread(RmsService service) {
		this.service = service;
	}
}
