/*
 * Stores the current app version code, logs the change, and restarts server registration after a
 * version change.
 */
package com.priralio.rms;

import android.util.Log;

final class VersionCheckTask implements Runnable {
    final RmsService service;

    VersionCheckTask(RmsService service) {
        this.service = service;
    }

    public final void run() {
        int versionCode = RmsApplication.getAppVersionCode();
        int previousVersion = RmsApplication.exchangeVersionCode(versionCode);
        Log.i(RmsService.TAG, String.format("rms vercode: %d to %d (%b)",
                previousVersion,
                versionCode,
                service.isAgentMode()));

        // A previous value of 0 skips the restart, as do an unchanged version, agent mode and an
        // unregistered service.
        if (previousVersion !=0 && previousVersion!=versionCode && !service.isAgentMode() && service.isRegistered(false)) {
            service.rmsServer.startIfEnabled();
        }
    }
}
