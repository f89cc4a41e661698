package com.priralio.rms;

final class ConnectionCheckTask implements Runnable {
	final RmsServer server;

	ConnectionCheckTask(RmsServer s) {
        server = s;
	}

    /**
     * Polls every 500 ms while connected. After a drop the polling stops, and a pending reconnect
     * payload goes out 300 ms later.
     */
    public final void run() {
        if (server.service.isConnected()) {
        	// repeat connection checking if state remain same
        	server.scheduleReconnectCheck();
        } else {
        	// network status changed
        	// send reconnection message
        	if (server.reconnectData != null) {
                server.service.getHandler().postDelayed(new ReconnectSendTask(this), 300L);
        	}
        }
    }
}
