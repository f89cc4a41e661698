/*
 * Background thread that restarts NAT port mapping with the builder as its own callback, then
 * queues an immediate heartbeat.
 */
package com.priralio.rms;

final class ConnectionResetThread extends Thread {
	final UdpConnectionBuilder builder;

	ConnectionResetThread(UdpConnectionBuilder builder) {
		this.builder = builder;
	}

	@Override
	public final void run() {
		builder.resolveNat(builder);
		if (builder.mStarted) {
			builder.queueHeartbeat(false);
		} else {
			builder.queueHeartbeat(false);
		}
	}
}
