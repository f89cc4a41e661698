/*
 * Links SettingsFragment to RmsService. On connect it stores the service, passes it the fragment's
 * activity and builds the SettingsScreenHelper from the fragment's screen. On disconnect only the
 * service reference is cleared, so the helper remains.
 */
package com.priralio.rms;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class SettingsServiceConnection implements ServiceConnection {
    final SettingsFragment fragment;

    SettingsServiceConnection(SettingsFragment settingsFragment) {
        this.fragment = settingsFragment;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The cast requires the binder to be a LocalBinder.
        this.fragment.service = ((LocalBinder) iBinder).getService();
        this.fragment.service.setSettingsActivity(this.fragment.activity);
        this.fragment.helper = new SettingsScreenHelper(this.fragment.activity, this.fragment.getPreferenceScreen());
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        this.fragment.service = null;
    }
}
