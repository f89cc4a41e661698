package com.priralio.rms;

final class StartupThread extends UdpRequestThread {
	final RmsServer server3;

	StartupThread(RmsServer s) {
        super(s);
        server3 = s;
    }

    final String buildRequest() {
        return server3.messageParser.getName();
    }

    /**
     * Push refresh is re-enabled after any reply, whatever its result code.
     */
    final void handleResponse(String responseMessage) {
    	super.handleResponse(responseMessage);

        RmsServer.enablePushRefresh();
    }
}
