/*
 * Sends an unregister request; after the base class parses any reply it disables push refresh,
 * which does not happen on timeout.
 */
package com.priralio.rms;

final class StatusQueryThread extends UdpRequestThread {
	final RmsServer server;

	StatusQueryThread(RmsServer s) {
        super(s);
        server = s;
    }

    final String buildRequest() {
        return server.messageParser.buildUnregister();
    }

    final void handleResponse(String responseMessage) {
    	super.handleResponse(responseMessage);

        RmsServer.disablePushRefresh();
    }

    final void onFinished() {
    	super.onFinished();
    }
}
