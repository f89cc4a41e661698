/*
 * Holds only static code: the private constructor blocks instances, and the one method forwards to
 * RmsApplication.enablePushRefresh.
 */
package com.priralio.rms;

/**
 * Registration state around a session.
 */
final class RegistrationManager {

	private RegistrationManager() {
	}

	/**
	 * The peer hung up: the push refresh is re-armed so the next request reaches this phone.
	 */
	static void onPeerDisconnected() {
		RmsApplication.enablePushRefresh();
	}
}
