/*
 * Type-13 message asking to join on behalf of target, or of the local number when target is null.
 * JoinAcceptHandler reads accept back on reply or timeout. The payload is rebuilt on every
 * toString call.
 */
package com.priralio.rms;

final class JoinRequest extends TimedMessage {
	final UdpConnectionBuilder session;
	boolean relay = true;
	String target = null;
	int accept = 1;

	JoinRequest(UdpConnectionBuilder mgr, String target, boolean relay, int accept) {
		super(mgr, 13);
		session = mgr;
		this.target = target;
		this.relay = relay;
		this.accept = accept;
	}

	/**
	 * Leaves accept at 1 and target null, so the local number is used.
	 */
	JoinRequest(UdpConnectionBuilder mgr, boolean relay) {
		super(mgr, 13);
		session = mgr;
		this.relay = relay;
	}

	@Override
	public final String toString() {
		session.logInfo("join toString +");
		String target = this.target != null ? this.target
				: UdpConnectionBuilder.getLocalNumber();
		String url;
		if (relay) {
			url = session.mProtocol.buildJoin(target, "", accept, relay);
		} else {
			boolean useTcpPortForwardQuery = false;
			// The TCP port-forward query is requested only when TCP is enabled and the network
			// type is 3.
			if (RmsService.getInstance().tcpEnabled) {
				int t = RmsService.getInstance().getNetworkType();
				if (t == 3) {
					useTcpPortForwardQuery = true;
				}
			}
			// relay is false here, so the local socket port is always sent.
			url = session.mProtocol.buildJoinWithAddresses(target, "", accept, true,
					relay ? 0 : session.mSocket.getLocalPort(),
							useTcpPortForwardQuery);
		}

		session.logInfo("join toString -");
		return url;
	}

}
