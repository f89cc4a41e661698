package com.priralio.rms;

/**
 * Delayed step that tells the pause manager the agent paused, passing null.
 */
final class PausedStateTask
	implements Runnable
{
	PausedStateTask(AgentStateTask agentStateTask) {
		this.parent = agentStateTask;
	}

	public final void run() {
		this.parent.owner.service.pauseManager.onAgentPaused(null);
	}

	final AgentStateTask parent;
}
