/*
 * Launches the app the user taps in an RmsMyAppView's list. It logs the position and row id, reads
 * the entry at that position from the list's adapter and passes it to the view's launchApp.
 */
package com.priralio.rms.launcher;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

final class MyAppItemClickListener implements AdapterView.OnItemClickListener {
    final RmsMyAppView owner;

    MyAppItemClickListener(RmsMyAppView rmsmyappview)
    {
        super();
        owner = rmsmyappview;
    }

    @Override
    public final void onItemClick(AdapterView adapterview, View view, int i, long l)
    {
        owner.logDebug(String.format("onItemClick) pos:%d, id:%d", new Object[] {
            Integer.valueOf(i), Long.valueOf(l)
        }));
        ArrayAdapter adapter = (ArrayAdapter)owner.appList.getAdapter();
        // The list's adapter must be an ArrayAdapter holding AppEntry items, or these casts throw
        // ClassCastException.
        AppEntry entry = (AppEntry)adapter.getItem(i);
        owner.launchApp(entry);
    }
}
