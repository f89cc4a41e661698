package com.priralio.rms;

final class ConnectRequestThread extends UdpRequestThread {
	final RmsServer server;
    String target;
    boolean inviteFlag;
    boolean extendedMode;

	ConnectRequestThread(RmsServer s,String target,boolean inviteFlag,boolean extendedMode) {
        super(s);
        server = s;
        this.target = target;
        this.inviteFlag = inviteFlag;
        this.extendedMode = extendedMode;
    }

    /**
     * Uses an empty second argument, and extendedMode selects 2 instead of 0. The reply goes
     * through the base handler.
     */
    final String buildRequest() {
        return server.messageParser.buildAddress(target, "", this.extendedMode?2:0, this.inviteFlag);
    }
}
