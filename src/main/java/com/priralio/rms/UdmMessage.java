/*
 * Type 7 message whose text the session's protocol builds on each toString from the device list,
 * mode and payload, so changing these fields before a resend changes what is sent.
 */
package com.priralio.rms;

import java.util.List;

/**
 * Type 7 (udm) message, rebuilt from its fields on each send.
 */
final class UdmMessage extends TimedMessage {
	final UdpConnectionBuilder session;
	List devices;
	/**
	 * UdmResponseHandler uses this to route the reply or the timeout error.
	 */
	String mode;
	String payload;

	UdmMessage(UdpConnectionBuilder mgr, List devs, String mode, String payload) {
		super(mgr, 7);
		session = mgr;
		devices = devs;
		this.mode = mode;
		this.payload = payload;
	}

	@Override
	public final String toString() {
		return session.mProtocol.buildDirectMessage(devices, mode, payload);
	}

}
