package com.priralio.rms;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

public final class AppStoreUpdater extends AgentUpdater {
    final AgentHelper helper;

    public AppStoreUpdater(AgentHelper agentHelper, Context context) {
        super(agentHelper, context);
        this.helper = agentHelper;
        this.storeCode = 11;
    }

    @Override
    public final boolean updateApplication(String packageName) {
        Intent intent = new Intent();
        // Explicit component, so this fails with ActivityNotFoundException rather than falling
        // through to another app.
        intent.setClassName("android.lgt.appstore", "android.lgt.appstore.ExternalUpdate");
        intent.putExtra("PID", packageName);
        intent.addFlags(268468224);
        boolean success = true;
        try {
            this.context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            success = false;
            e.printStackTrace();
        }
        return success;
    }
}
