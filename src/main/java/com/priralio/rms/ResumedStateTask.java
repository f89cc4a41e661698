package com.priralio.rms;

/**
 * Delayed step that tells the pause manager the agent resumed, passing true.
 */
final class ResumedStateTask
	implements Runnable
{
	ResumedStateTask(AgentStateTask agentStateTask) {
		this.parent = agentStateTask;
	}

	public final void run() {
		this.parent.owner.service.pauseManager.onAgentResumed(true);
	}

	final AgentStateTask parent;
}
