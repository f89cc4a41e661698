/*
 * Posted by ClientSet.setReconnect(true) with a 5000 ms delay, this task passes the recorded agent
 * state to the pause manager through the service's handler, but only in agent mode.
 */
package com.priralio.rms;

final class AgentStateTask
	implements Runnable
{
	AgentStateTask(ClientSet clientSet) {
		this.owner = clientSet;
	}

	public final void run() {
		if (this.owner.agentState != AgentState.NONE) {
			if (this.owner.service.isAgentMode()) {
				if (this.owner.agentState == AgentState.PAUSED) {
					// PAUSED reaches the pause manager 8000 ms later and RESUMED after 1000 ms.
					this.owner.service.getHandler().postDelayed(new PausedStateTask(this), 8000L);
				}
				if (this.owner.agentState == AgentState.RESUMED) {
					this.owner.service.getHandler().postDelayed(new ResumedStateTask(this), 1000L);
				}
			}
			// The state is reset even outside agent mode, so each recorded state is acted on at
			// most once.
			this.owner.agentState = AgentState.NONE;
		}
	}

	final ClientSet owner;
}
