/*
 * Settings screen built from R.xml.preference that keeps RmsService bound while the fragment
 * lives. Only the constructor that takes an activity enables this: with the no-argument
 * constructor, activity stays null, so no preferences load and no service is started or bound.
 * Binding goes through SettingsServiceConnection, which fills in service and helper once
 * connected. Until then helper is null and summary updates are skipped. The change listener is
 * active only between onResume and onPause.
 */
package com.priralio.rms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.util.Log;

public final class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ServiceConnection connection = new SettingsServiceConnection(this);
    Activity activity = null;
    SettingsScreenHelper helper = null;
    RmsService service = null;

    public SettingsFragment() {
    }

    public SettingsFragment(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(RmsSettings.TAG, toString() + " Arguments: " + getArguments());
        if (this.activity != null) {
            addPreferencesFromResource(R.xml.preference);
            Intent intent = new Intent(this.activity, RmsService.class);
            // The service is started as well as bound, so it keeps running after onDestroy unbinds
            // it.
            this.activity.startService(intent);
            this.activity.bindService(new Intent(this.activity, RmsService.class), this.connection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (this.activity != null) {
            // Matches the bind in onCreate under the same null check, so a fragment that never
            // bound never unbinds.
            this.activity.unbindService(this.connection);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
        if (sharedPreferences != null) {
            // helper may still be null on the first resume if the service has not connected yet;
            // the summaries then stay as they are until a later resume or change.
            if (this.helper != null) {
                this.helper.updateSummaries(sharedPreferences);
            }
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (this.helper != null) {
            this.helper.updateSummary(sharedPreferences, key);
        }
    }
}
