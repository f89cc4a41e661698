/*
 * Type-0 message whose payload is the protocol's register message, retried under TimedMessage
 * defaults.
 */
package com.priralio.rms;

final class RegisterMessage extends TimedMessage {
	final UdpConnectionBuilder session;

	RegisterMessage(UdpConnectionBuilder mgr) {
		super(mgr, 0);
		session = mgr;
	}

	@Override
	public final String toString() {
		return session.mProtocol.buildRegister();
	}

}
