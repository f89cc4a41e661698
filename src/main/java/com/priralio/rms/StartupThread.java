/*
 * Sends the parser's register request; after any reply, whatever its result code, the base parsing
 * runs and push refresh is enabled.
 */
package com.priralio.rms;

final class StartupThread extends UdpRequestThread {
	StartupThread(RmsServer server) {
        super(server);
    }

    final String buildRequest() {
        return server.messageParser.buildRegister();
    }

    final void handleResponse(String responseMessage) {
    	super.handleResponse(responseMessage);

        RmsServer.enablePushRefresh();
    }
}
