/*
 * Sends a direct message to the recipients in the given mode and passes any reply to
 * RmsServer.handleResponse with that mode.
 */
package com.priralio.rms;

import java.util.List;

final class SendRequestThread extends UdpRequestThread {
	final RmsServer server;
    List recipients;
	String category;
	String payload;

	SendRequestThread(RmsServer s,List l,String mode,String payload) {
        super(s);
        server = s;
        recipients = l;
        category = mode;
        this.payload = payload;
    }

    final String buildRequest() {
        return server.messageParser.buildDirectMessage(recipients, category, payload);
    }

    final void handleResponse(String responseMessage) {
    	server.handleResponse(category, responseMessage);
    }

    final void onFinished() {
    	super.onFinished();

    	// Reached only without a reply or on an error; in agent mode this reports result 9004.
    	server.reportAgentError(category);
    }
}
