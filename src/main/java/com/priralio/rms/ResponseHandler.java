/*
 * Handles a reply by applying its response data, retry settings and result code, logging any parse
 * error, then reports connection result 2. A timeout reports the same result without parsing.
 */
package com.priralio.rms;

import java.net.DatagramPacket;

import org.json.JSONArray;

final class ResponseHandler implements PacketHandler {
	final UdpConnectionBuilder session;

	ResponseHandler(UdpConnectionBuilder mgr) {
		session = mgr;
	}

	@Override
	public final void reset() {

	}

	@Override
	public final void handleReply(String response) {
		try {
			JSONArray msg = new JSONArray(response);
			session.applyResponse(msg);
			session.applyRetryConfig(msg);
			session.getResultCode(msg);
		} catch (Exception e) {
			session.logError(SafeLog.getStackTrace(e));
		}

		// Runs even when parsing failed.
		session.sendConnectionResult(2);
	}

	@Override
	public final void handlePacket(DatagramPacket packet) {
		handleReply(new String(packet.getData(), 0, packet.getLength()));
	}

	@Override
	public final void onTimeout() {
		session.sendConnectionResult(2);
	}

};
