/*
 * Handles remove requests on the edit list. Position 0 clears every row after the first. Any other
 * position removes just that row, and only when the adapter is a CheckableListAdapter.
 */
package com.priralio.rms.launcher;

import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

final class ListRemoveListener implements RemoveListener {

    final MyApplication application;

    ListRemoveListener(MyApplication paramMyApplication) {
        super();
        this.application = paramMyApplication;
    }

    public final void onRemoveRequested(int position) {
    	ArrayAdapter localArrayAdapter;
        
    	if (position == 0) {
            localArrayAdapter = (ArrayAdapter) this.application.editListView
                    .getAdapter();
            // Going backward keeps row 0 and avoids index shifts; example: count 3 removes items
            // 2, then 1.
            for (int i = -1 + localArrayAdapter.getCount(); i > 0; i--)
                localArrayAdapter.remove(localArrayAdapter.getItem(i));
        } else {
            ListAdapter listAdapter = application.editListView.getAdapter();

            if ((listAdapter instanceof CheckableListAdapter))
                ((CheckableListAdapter) listAdapter).removeItem(position);
        }
    }
}
