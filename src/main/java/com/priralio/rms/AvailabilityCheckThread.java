/*
 * Sends an availability request carrying the service's own number, and calls onConnectionAvailable
 * on the service when the reply's result code is 0.
 */
package com.priralio.rms;

import com.priralio.rms.message.MessageBuilder;

import org.json.JSONArray;

final class AvailabilityCheckThread extends UdpRequestThread {
	AvailabilityCheckThread(RmsServer server) {
        super(server);
    }

    final String buildRequest() {
        return server.messageParser.buildAvailable(server.service.getOwnNumber());
    }

    final void handleResponse(String responseMessage) {
        try {
            // Does not call the base parser, so UdpConnectionBuilder.applyRetryConfig is not run
            // for this reply and nonzero codes are not logged; parse errors are logged.
            JSONArray response = new JSONArray(responseMessage);
            if (MessageBuilder.getResultCode(response)==0) {
            	server.service.onConnectionAvailable();
            }
        } catch (Exception e) {
            SafeLog.error(RmsServer.TAG, SafeLog.getStackTrace(e));
        }
    }

    final void onFinished() {
    	super.onFinished();
    }
}
