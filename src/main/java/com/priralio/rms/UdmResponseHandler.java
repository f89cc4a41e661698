/*
 * Parses each reply and applies it to the session. A reply marked "req" is only logged; any other
 * goes, with the pending type-7 request's mode, to rmsServer.handleResponse. A timeout reports an
 * agent error for that mode. Parse failures are logged.
 */
package com.priralio.rms;

import java.net.DatagramPacket;

import org.json.JSONArray;

/**
 * Routes replies for UdmMessage (type 7) to the agent by mode.
 */
final class UdmResponseHandler implements PacketHandler {
	final UdpConnectionBuilder session;

	UdmResponseHandler(UdpConnectionBuilder mgr) {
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
			if ("req".equals(msg.getString(3))) {
				session.logInfo("UDM request to UDPConnectionBuilder..????");
			} else {
				UdmMessage req = (UdmMessage) session
						.findRequest(7);
				if (req != null) {
					RmsService.getInstance().rmsServer.handleResponse(req.mode, response);
				}

				// Removed after the mode is read; a reply with no pending request is not passed
				// on.
				session.removeRequest(7);
			}
		} catch (Exception e) {
			session.logError(SafeLog.getStackTrace(e));
		}
	}

	@Override
	public final void handlePacket(DatagramPacket packet) {
		handleReply(new String(packet.getData(), 0, packet.getLength()));
	}

	@Override
	public final void onTimeout() {
		UdmMessage req = (UdmMessage) session
				.findRequest(7);
		if (req != null) {
			RmsService.getInstance().rmsServer
					.reportAgentError(req.mode);
		}
		session.removeRequest(7);
	}

};
