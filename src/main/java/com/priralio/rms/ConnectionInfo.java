/*
 * Groups the identity (ctn, imsi), network type and transport endpoint (ip, port, protocol type)
 * of one link side into final fields, all set once in the constructor.
 */
package com.priralio.rms;

/**
 * One side of a P2P link as reported in the qos p2pInfo list.
 */
final class ConnectionInfo {
	final String ctn;
	final String imsi;
	final int netType;
	final String ip;
	final int port;
	final String protocoltype;
	final String uuid = "";

	ConnectionInfo(UdpConnectionBuilder owner, String ctn, String imsi, int netType, String ip, int port, String protocoltype) {
		this.ctn = ctn;
		this.imsi = imsi;
		this.netType = netType;
		this.ip = ip;
		this.port = port;
		this.protocoltype = protocoltype;
	}
}
