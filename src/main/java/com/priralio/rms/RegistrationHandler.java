/*
 * Handles replies and timeouts for the type-0 registration. A reply clears the pending request,
 * enables push refresh on result code 0 and applies retry settings, ignoring parse errors.
 */
package com.priralio.rms;

import java.net.DatagramPacket;

import org.json.JSONArray;

final class RegistrationHandler implements PacketHandler {
	final UdpConnectionBuilder session;
	/**
	 * Counts socket recreations; it stays at 1 after the first timeout, so this handler recreates
	 * the socket once.
	 */
	int attempt;

	RegistrationHandler(UdpConnectionBuilder mgr) {
		session = mgr;
		attempt = 0;
	}

	@Override
	public final void reset() {

	}

	@Override
	public final void handleReply(String response) {
		session.removeRequest(0);
		try {
			JSONArray msg = new JSONArray(response);
			// Push refresh is enabled only on result code 0.
			if (session.getResultCode(msg) == 0) {
				RmsService.getInstance().rmsServer.enablePushRefresh();
			}
			
			session.applyRetryConfig(msg);
		} catch (Exception e) {

		}
	}

	@Override
	public final void handlePacket(DatagramPacket packet) {
		handleReply(new String(packet.getData(), 0, packet.getLength()));
	}

	@Override
	public final void onTimeout() {
		// The first timeout recreates the socket and queues one new registration. Any later
		// timeout retries the GCM registration.
		if (attempt == 0) {
			// The old socket is closed before a new one is made; if creation throws, the new
			// RegisterMessage is still queued.
			session.mSocket.close();
			session.logError("registration failed...retry with general port...!!!");
			try {
				session.mSocket = session.createSocket();
			} catch (Exception ex) {
				session.logError("newSocket exception.." + ex.getMessage());
			}
			session.registerRequest(new RegisterMessage(session));
			attempt++;
		} else {
			RmsService.getInstance().rmsServer.retryGcmRegistration();
		}

	}

};
