/*
 * Handles taps in the main app list. Row 0 opens the add list, and any other row launches the
 * AppEntry at that position as a main activity, addressed by package and class name and started
 * from the application context.
 */
package com.priralio.rms.launcher;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

final class LaunchItemClickListener implements AdapterView.OnItemClickListener {

    final MyApplication application;

    LaunchItemClickListener(MyApplication paramMyApplication) {
        super();
        this.application = paramMyApplication;
    }

    public final void onItemClick(AdapterView<?> paramAdapterView,
            View paramView, int position, long id) {
        // Row 0 is not an app entry. It opens the add list instead.
        if (position == 0) {
            application.showAddList();
        } else {
            // Both casts require the main list's adapter to be an ArrayAdapter holding AppEntry
            // objects.
            AppEntry localAppEntry = (AppEntry) ((ArrayAdapter) this.application.mainListView
                    .getAdapter()).getItem(position);
            // Only a null package name skips the launch; an empty one still reaches setClassName.
            if (localAppEntry.packageName != null) {
                Intent localIntent = new Intent(Intent.ACTION_MAIN,
                        null);
                localIntent.setClassName(localAppEntry.packageName,
                        localAppEntry.className);
                // FLAG_ACTIVITY_NEW_TASK is required when starting from the application context.
                localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.application.getApplicationContext()
                        .startActivity(localIntent);
            }
        }
    }
}
