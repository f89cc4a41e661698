/*
 * Type-2 message flagged oneShot, due 30000 ms after each reset, carrying the protocol's keep
 * payload.
 */
package com.priralio.rms;

final class HeartbeatMessage extends TimedMessage {
	final UdpConnectionBuilder session;

	HeartbeatMessage(UdpConnectionBuilder mgr) {
		super(mgr, 2, true, 30000);
		session = mgr;
	}

	@Override
	public final String toString() {
		return session.mProtocol.buildKeep();
	}

}
