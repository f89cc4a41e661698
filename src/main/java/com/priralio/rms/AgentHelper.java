/*
 * Picks an update channel once, at construction, by scanning the installed packages, and hands it
 * out through getUpdater. The first listed package that matches either store package name decides
 * the AgentUpdater subclass; with neither installed it falls back to PlayStoreUpdater.
 */
package com.priralio.rms;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.util.List;

public final class AgentHelper {
    private Context context;
    private AgentUpdater updater;

    public AgentHelper(Context context) {
        this.context = context;
        this.updater = createUpdater();
    }

    /**
     * The match follows the package manager's list order, so if both store packages are installed,
     * whichever appears first wins.
     */
    private AgentUpdater createUpdater() {
        List installedPackages = this.context.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < installedPackages.size(); i++) {
            PackageInfo packageInfo = (PackageInfo) installedPackages.get(i);
            if (packageInfo.packageName.equals("android.lgt.appstore")) {
                return new AppStoreUpdater(this, this.context);
            }
            if (packageInfo.packageName.equals("com.priralio.appstore")) {
                return new OzStoreUpdater(this, this.context);
            }
        }
        Log.e("OzStoreInterfaceHelper", "No LG U+ market exist. use google play");
        return new PlayStoreUpdater(this, this.context);
    }

    public final AgentUpdater getUpdater() {
        return this.updater;
    }
}
