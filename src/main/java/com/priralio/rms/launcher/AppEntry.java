/*
 * Holds one launchable app: its label, icon, package name and activity class name. Built from a
 * SerializableAppEntry, it copies only the three strings, so its icon stays null.
 */
package com.priralio.rms.launcher;

import android.graphics.drawable.Drawable;

public final class AppEntry {

    Drawable icon;
    String label = "";
    String packageName = "";
    String className = "";

    public AppEntry() {
    }

    public AppEntry(SerializableAppEntry paramSerializableAppEntry) {
        this.label = paramSerializableAppEntry.label;
        this.packageName = paramSerializableAppEntry.packageName;
        this.className = paramSerializableAppEntry.className;
    }

    /**
     * Arguments come in label, className, packageName order, which differs from the field order.
     */
    public AppEntry(String label, String className,
            String packageName) {
        this.label = label;
        this.packageName = packageName;
        this.className = className;
    }
}
