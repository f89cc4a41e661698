/*
 * Handles replies and timeouts for session requests of types 6 and 1. A reply clears a pending
 * type 6 request and stops there. Otherwise it clears type 1, interrupts the session if closing or
 * signals it made if connected, then applies the JSON reply, ignoring parse errors. A timeout
 * clears type 1 and interrupts the session.
 */
package com.priralio.rms;

import java.net.DatagramPacket;

import org.json.JSONArray;

final class CancelHandler implements PacketHandler {
	final UdpConnectionBuilder session;

	CancelHandler(UdpConnectionBuilder mgr) {
		session = mgr;
	}

	@Override
	public final void reset() {
		
	}
	@Override
	public final void handleReply(String response) {
		if (session.findRequest(6) != null) {
			session.removeRequest(6);
			if (session.mClosing) {
				// release일 경우 반환은 안기다린다.
			}
			return;
		} else {
			session.removeRequest(1);
		}

		if (session.mClosing) {
			session.interrupt();
		} else if (session.mConnected) {
			session.notifyMade();
		}

		try {
			JSONArray msg = new JSONArray(response);
			session.applyResponse(msg);
		} catch (Exception e) {
			// don't care
		}
	}

	@Override
	public final void handlePacket(DatagramPacket packet) {
		handleReply(new String(packet.getData(), 0, packet.getLength()));
	}

	@Override
	public final void onTimeout() {
		session.removeRequest(1);
		session.interrupt();
	}

};
