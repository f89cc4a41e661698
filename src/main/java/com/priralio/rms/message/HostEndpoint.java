/*
 * Value type for an IP and port. equals and hashCode cover both fields, so equal endpoints hash
 * alike. toString emits a JSON object with the IP quoted and escaped.
 */
package com.priralio.rms.message;

import org.json.JSONObject;

/**
 * One local address and port; toString gives the {"ip","port"} object of PrivateAddr lists.
 */
public final class HostEndpoint {
	final String ip;
	final int port;

	public HostEndpoint(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	@Override
	public String toString() {
		return "{\"ip\":" + JSONObject.quote(ip) + ",\"port\":" + port + "}";
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof HostEndpoint && ((HostEndpoint) o).port == port && ((HostEndpoint) o).ip.equals(ip);
	}

	@Override
	public int hashCode() {
		return ip.hashCode() * 31 + port;
	}
}
