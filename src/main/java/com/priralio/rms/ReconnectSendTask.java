/*
 * Sends the server's reconnectData as a share request through the event dispatcher, then clears
 * it.
 */
package com.priralio.rms;

final class ReconnectSendTask implements Runnable {
	final ConnectionCheckTask task;

    ReconnectSendTask(ConnectionCheckTask t) {
        task = t;
    }

	public final void run() {
    	task.server.service.eventDispatcher.handleShareRequest(task.server.reconnectData);
    	task.server.reconnectData = null;
	}
}
