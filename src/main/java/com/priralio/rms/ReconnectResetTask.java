package com.priralio.rms;

/**
 * Runs 9000 ms after setReconnect(true) and ends the reconnect window by clearing both reconnect
 * flags and both stored messages.
 */
final class ReconnectResetTask
	implements Runnable
{
	ReconnectResetTask(ClientSet clientSet) {
		this.owner = clientSet;
	}

	public final void run() {
		this.owner.reconnect = false;
		this.owner.reconnectPending = false;
		this.owner.agentMessage = null;
		this.owner.pendingMessage = null;
		SafeLog.info(ClientSet.TAG, "set isReconnect true to false.. ");
	}

	final ClientSet owner;
}
