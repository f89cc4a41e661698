/*
 * Moves an edit-list row by inserting a copy of its entry at the target and then removing the
 * original. This happens only when the adapter is a CheckableListAdapter.
 */
package com.priralio.rms.launcher;

import android.widget.ListAdapter;

final class ListReorderListener implements ReorderListener {

    final MyApplication application;

    ListReorderListener(MyApplication paramMyApplication) {
        super();
        this.application = paramMyApplication;
    }

    public final void onItemMoved(int from, int to) {
        // Row 0 stays pinned, so a drop onto it lands at 1.
        if (to == 0) {
            to = 1;
        }

        ListAdapter localListAdapter = application.editListView.getAdapter();

        if ((localListAdapter instanceof CheckableListAdapter)) {
            AppEntry localAppEntry = (AppEntry) localListAdapter
                            .getItem(from);
            ((CheckableListAdapter) localListAdapter).insertItem(
                    to, localAppEntry);

            // The original entry moved down by one if the copy was inserted before it.
            int i = from;
            // Example: from 5 to 2 inserts at 2, so the original shifts to 6 and 6 is removed.
            // From 2 to 5 removes index 2 unchanged.
            if (from > to)
                i = from + 1;

            ((CheckableListAdapter) localListAdapter)
                    .removeItem(i);
        }
    }
}
