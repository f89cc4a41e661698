/*
 * Agent states that ClientSet records and AgentStateTask acts on once.
 */
package com.priralio.rms;

public enum AgentState
{
	NONE, PAUSED, RESUMED;
}
