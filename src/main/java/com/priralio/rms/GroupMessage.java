package com.priralio.rms;

import java.util.List;

/**
 * Type 7 message, rebuilt from its fields on each send.
 */
final class GroupMessage extends TimedMessage {
	final UdpConnectionBuilder session;
	List devices;
	/**
	 * UdmResponseHandler uses this to route the reply or the timeout error.
	 */
	String groupId;
	String label;

	GroupMessage(UdpConnectionBuilder mgr, List devs, String groupId, String label) {
		super(mgr, 7);
		session = mgr;
		devices = devs;
		this.groupId = groupId;
		this.label = label;
	}

	@Override
	public final String toString() {
		return session.mProtocol.buildList(devices, groupId, label);
	}

}
