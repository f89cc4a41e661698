/*
 * Builds the join answer that turns down an invitation, for UdpRequestThread to send through the
 * server. The target, relay and busy values given at construction go straight into the server's
 * messageParser.buildJoin.
 */
package com.priralio.rms;

final class JoinDeclineThread extends UdpRequestThread {
	final RmsServer server;
    String target;
    boolean relay;
    boolean busy;

	JoinDeclineThread(RmsServer s,String target,boolean relay,boolean busy) {
        super(s);
        server = s;
        this.target = target;
        this.relay = relay;
        this.busy = busy;
    }

    /**
     * Uses an empty second argument, and busy selects 2 (busy) instead of 0 (rejected). The reply goes
     * through the base handler.
     */
    final String buildRequest() {
        return server.messageParser.buildJoin(target, "", this.busy?2:0, this.relay);
    }
}
