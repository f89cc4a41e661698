/*
 * When the first row of the edit list is tapped, removes every other row from that list's
 * ArrayAdapter. Taps on any other row do nothing.
 */
package com.priralio.rms.launcher;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

final class ClearListClickListener implements AdapterView.OnItemClickListener {

    final MyApplication application;

    ClearListClickListener(MyApplication paramMyApplication) {
        super();
        this.application = paramMyApplication;
    }

    public final void onItemClick(AdapterView<?> paramAdapterView,
            View paramView, int position, long id) {
        if (position == 0) {
            ArrayAdapter localArrayAdapter = (ArrayAdapter) this.application.editListView
                    .getAdapter();
            // Walking from the last index down to 1 keeps row 0 and avoids index shifts. Example:
            // a count of 4 removes items 3, 2, then 1.
            for (int i = -1 + localArrayAdapter.getCount(); i > 0; i--)
                localArrayAdapter.remove(localArrayAdapter.getItem(i));
        }
    }
}
