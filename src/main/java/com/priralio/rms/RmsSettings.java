/*
 * Serves as the settings screen: onCreate puts a SettingsFragment into the window content, and two
 * static helpers read test switches from the app's default preferences, each false when its key
 * was never stored.
 */
package com.priralio.rms;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * The settings screen, also the app's launcher entry. It hosts SettingsFragment, which starts and
 * binds RmsService.
 */
public class RmsSettings extends Activity {
	static String TAG = "RMS";
	static boolean showTestSettings = false;
	static boolean showCodecSettings = false;

	/** Test setting: the host keeps the session when the phone call ends. */
	static boolean isCallCheckDisabled() {
		return RmsApplication.getDefaultPreferences().getBoolean("disable_call_check", false);
	}

	/** Test setting: share requests skip the own-number check. */
	static boolean isPhoneCheckDisabled() {
		return RmsApplication.getDefaultPreferences().getBoolean("disable_phone_check", false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replacing rather than adding leaves only this fragment in the content container.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment(this)).commit();
	}
}
