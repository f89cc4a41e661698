package com.priralio.rms.launcher;

import android.widget.ListAdapter;

final class ListReorderListener implements ReorderListener {

    final MyApplication application;

    ListReorderListener(MyApplication paramMyApplication) {
        super();
        this.application = paramMyApplication;
    }

    public final void onItemMoved(int paramInt1, int paramInt2) {
        // Position 0 is reserved, so a drop there lands at position 1.
        if (paramInt2 == 0) {
            paramInt2 = 1;
        }

        ListAdapter localListAdapter = application.editListView.getAdapter();

        if ((localListAdapter instanceof CheckableListAdapter)) {
            AppEntry localAppEntry = (AppEntry) localListAdapter
                            .getItem(paramInt1);
            ((CheckableListAdapter) localListAdapter).insertItem(
                    paramInt2, localAppEntry);

            // The original entry moved down by one if the copy was inserted before it.
            int i = paramInt1;
            // For example, moving 3 to 1 inserts at 1 and removes 4, while moving 1 to 3 removes
            // 1.
            if (paramInt1 > paramInt2)
                i = paramInt1 + 1;

            ((CheckableListAdapter) localListAdapter)
                    .removeItem(i);
        }
    }
}
