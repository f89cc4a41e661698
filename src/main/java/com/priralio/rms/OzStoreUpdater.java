package com.priralio.rms;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class OzStoreUpdater extends AgentUpdater {
    final AgentHelper helper;

    public OzStoreUpdater(AgentHelper agentHelper, Context context) {
        super(agentHelper, context);
        this.helper = agentHelper;
        this.storeCode = 12;
    }

    @Override
    public final boolean updateApplication(String packageName) {
        Intent intent = new Intent("ozstore.external.linked");
        intent.setData(Uri.parse(String.format("ozstore://UPDATE/%s", packageName)));
        intent.addFlags(268468224);
        // False only when no activity handles the intent and startActivity throws
        // ActivityNotFoundException.
        boolean success = true;
        try {
            this.context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            success = false;
            e.printStackTrace();
        }
        return success;
    }

    @Override
    public final boolean liveUpdateManual(String packageName, String activityName, String appIdx, String serverType) {
        Intent intent = new Intent("ozstore.external.linked");
        intent.setData(Uri.parse(String.format("ozstore://LIVEUPDATE_MANUAL/%s/%s/%s/%s/N", packageName, appIdx, serverType, activityName)));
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
