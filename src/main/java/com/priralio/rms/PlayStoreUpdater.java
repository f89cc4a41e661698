/*
 * Fallback updater that overrides no operation, so each update call logs and returns false; only
 * storeCode differs.
 */
package com.priralio.rms;

import android.content.Context;

public final class PlayStoreUpdater extends AgentUpdater {
    final AgentHelper helper;

    public PlayStoreUpdater(AgentHelper agentHelper, Context context) {
        super(agentHelper, context);
        this.helper = agentHelper;
        this.storeCode = -1;
    }
}
