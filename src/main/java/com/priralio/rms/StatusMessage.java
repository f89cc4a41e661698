/*
 * Type-9 message whose buildQos payload is built once at construction and retried every 5000 ms up
 * to TRY_COUNT times.
 */
package com.priralio.rms;

final class StatusMessage extends TimedMessage {
	final UdpConnectionBuilder session;
	String statusText;

	StatusMessage(UdpConnectionBuilder mgr) {
		super(mgr, 9);
		session = mgr;
		statusText = session.mProtocol.buildQos(session.buildAddressPayload());
		maxFails = UdpConnectionBuilder.TRY_COUNT;
		retryIntervalMs = 5000;
	}

	@Override
	public final String toString() {
		return statusText;
	}

}
