/*
 * Base for store-specific updaters: each of the four update operations logs that it is unsupported
 * and returns false unless a subclass overrides it. Subclasses set storeCode in their constructors
 * and keep the helper and context that were passed in.
 */
package com.priralio.rms;

import android.content.Context;
import android.util.Log;

public abstract class AgentUpdater {
    protected Context context;
    final AgentHelper helper;
    /**
     * Left at 0 here; AppStoreUpdater sets 11, OzStoreUpdater 12 and PlayStoreUpdater -1.
     */
    protected int storeCode;

    public AgentUpdater(AgentHelper agentHelper, Context context) {
        this.helper = agentHelper;
        this.context = context;
    }

    public boolean updateApplication(String packageName) {
        Log.e(getClass().getSimpleName(), "not support updateApplication");
        return false;
    }

    public boolean liveUpdateManual(String packageName, String activityName, String storeType, String appIdx) {
        Log.e(getClass().getSimpleName(), "not support liveUpdateManual");
        return false;
    }

    public boolean checkVersion(String appId, String packageName, String versionName, String versionCode) {
        Log.e(getClass().getSimpleName(), "not support checkVersion");
        return false;
    }

    public boolean requestUpdate(String appId) {
        Log.e(getClass().getSimpleName(), "not support requestUpdate");
        return false;
    }
}
