/*
 * Toggles the checked state of the tapped row in the application's add list. The tap has no effect
 * unless that list's adapter is a CheckableListAdapter.
 */
package com.priralio.rms.launcher;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

final class AdapterItemClickListener implements AdapterView.OnItemClickListener {

    final MyApplication application;

    AdapterItemClickListener(MyApplication paramMyApplication) {
        super();
        this.application = paramMyApplication;
    }

    public final void onItemClick(AdapterView<?> paramAdapterView,
            View paramView, int position, long id) {
        // The adapter is read from the application's add list, not from the AdapterView passed in,
        // so position must index that list.
        ListAdapter localListAdapter = this.application.addListView.getAdapter();
        if ((localListAdapter instanceof CheckableListAdapter)) {
            ((CheckableListAdapter) localListAdapter).toggleChecked(position);
        }
    }
}
