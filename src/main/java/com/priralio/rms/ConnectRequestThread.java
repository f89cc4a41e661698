package com.priralio.rms;

final class ConnectRequestThread extends UdpRequestThread {
	final RmsServer server;
    String target;
    boolean relay;
    boolean busy;

	ConnectRequestThread(RmsServer s,String target,boolean relay,boolean busy) {
        super(s);
        server = s;
        this.target = target;
        this.relay = relay;
        this.busy = busy;
    }

    /**
     * Uses an empty second argument, and busy selects 2 instead of 0. The reply goes
     * through the base handler.
     */
    final String buildRequest() {
        return server.messageParser.buildAddress(target, "", this.busy?2:0, this.relay);
    }
}
