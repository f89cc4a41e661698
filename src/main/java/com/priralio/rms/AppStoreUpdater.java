/*
 * Drives updates through the store package android.lgt.appstore: updateApplication opens that
 * store's ExternalUpdate activity for a package, checkVersion broadcasts a version query, and
 * requestUpdate reuses updateApplication. liveUpdateManual is not overridden, so it stays the base
 * no-op returning false.
 */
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
        intent.setClassName("android.lgt.appstore", "android.lgt.appstore.ExternalUpdate");
        intent.putExtra("PID", packageName);
        intent.addFlags(268468224);
        // Stays true unless startActivity throws ActivityNotFoundException because the store
        // activity cannot be resolved; the result says only that the activity was started.
        boolean success = true;
        try {
            this.context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            success = false;
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Asks the store whether a newer version exists; the store answers with the broadcast
     * android.lgt.appstore.LIVE_UPDATE_AUTO that RmsUpdateReceiver handles.
     */
    @Override
    public final boolean checkVersion(String appId, String packageName, String versionName, String versionCode) {
        Intent intent = new Intent("android.lgt.appstore.LIVE_UPDATE_CHECK");
        intent.putExtra("PID", appId);
        intent.putExtra("PACKAGE_NAME", packageName);
        intent.putExtra("VERSION_NAME", versionName);
        intent.putExtra("VERSION_CODE", versionCode);
        this.context.sendBroadcast(intent);
        // Returns true as soon as the broadcast is sent, whether or not any receiver handles it.
        return true;
    }

    @Override
    public final boolean requestUpdate(String appId) {
        // The app id travels as the PID extra, the same extra that updateApplication fills with
        // its package name argument.
        return updateApplication(appId);
    }
}
