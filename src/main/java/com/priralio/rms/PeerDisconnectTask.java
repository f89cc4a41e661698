/*
 * Handles a peer disconnect: notifies RegistrationManager, resets the service's connection, then
 * shows the DISCONNECTED_BY_PEER alert without extra data.
 */
package com.priralio.rms;

final class PeerDisconnectTask implements Runnable {
	final RmsService service;

    PeerDisconnectTask(RmsService o) {
        service = o;
    }

    public final void run() {
        RegistrationManager.onPeerDisconnected();
        service.resetConnection();
        service.showAlertDialog(SessionEvent.DISCONNECTED_BY_PEER, null);
    }
}
