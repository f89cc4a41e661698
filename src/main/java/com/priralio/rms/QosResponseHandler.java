/*
 * Handles replies and timeouts for the type-9 status request. Both clear the pending request first
 * so it is not resent. A reply is also logged and parsed, with getResultCode's return discarded
 * and parse errors ignored.
 */
package com.priralio.rms;

import java.net.DatagramPacket;

import org.json.JSONArray;

final class QosResponseHandler implements PacketHandler {
	final UdpConnectionBuilder session;

	QosResponseHandler(UdpConnectionBuilder mgr) {
		session = mgr;
	}

	@Override
	public final void reset() {
		
	}
	
	@Override
	public final void handleReply(String response) {
		session.removeRequest(9);
		try {
			session.logInfo("QOS response: " + response);
			JSONArray msg = new JSONArray(response);
			session.getResultCode(msg);
		} catch (Exception e) {
		}
	}

	@Override
	public final void handlePacket(DatagramPacket packet) {
		handleReply(new String(packet.getData(), 0, packet.getLength()));
	}

	@Override
	public final void onTimeout() {
		session.removeRequest(9);
	}

}
