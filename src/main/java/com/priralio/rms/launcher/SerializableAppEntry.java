/*
 * Serializable copy of an AppEntry's label, package and class names. The icon Drawable is not
 * kept, so an AppEntry rebuilt from it has no icon.
 */
package com.priralio.rms.launcher;

import java.io.Serializable;

public final class SerializableAppEntry implements Serializable {
    String label = "";
    String packageName = "";
    String className = "";

    SerializableAppEntry(AppEntry paramAppEntry) {
        this.label = paramAppEntry.label;
        this.packageName = paramAppEntry.packageName;
        this.className = paramAppEntry.className;
    }
}
