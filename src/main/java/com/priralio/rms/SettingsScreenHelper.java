/*
 * Tailors the settings screen once the service connects. It removes categories that do not apply,
 * keeps references to the codec and audio entries, and writes "Current value is" summaries for
 * them. All summary work depends on RmsSettings.showCodecSettings, the same flag that decides
 * whether those references are looked up at all. Video width goes through validateVideoWidth,
 * which replaces a bad stored value with 480.
 */
package com.priralio.rms;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.Toast;
import com.priralio.rms.core.DisplayUtil;

final class SettingsScreenHelper implements Preference.OnPreferenceClickListener {
    Activity activity = null;
    private PreferenceCategory rootTheme = null;
    private PreferenceCategory rootInfo = null;
    private PreferenceScreen rmsVersionPref = null;
    EditTextPreference videoWidthPref = null;
    ListPreference codecPref = null;
    ListPreference bitratePref = null;
    ListPreference audioInputPref = null;
    ListPreference audioCodecPref = null;
    ListPreference audioQualityPref = null;

    /**
     * With a null screen, every preference field stays null.
     */
    public SettingsScreenHelper(Activity activity, PreferenceScreen preferenceScreen) {
        this.activity = activity;
        if (preferenceScreen != null) {
            this.rootTheme = (PreferenceCategory) preferenceScreen.findPreference("root_theme");
            this.rootInfo = (PreferenceCategory) preferenceScreen.findPreference("root_info");
            this.rmsVersionPref = (PreferenceScreen) preferenceScreen.findPreference("rms_version");
            // The theme category is removed when the audio hook is unavailable and the category
            // exists.
            if (!(RmsService.checkAudioHookAvailable() || this.rootTheme == null)) {
                preferenceScreen.removePreference(this.rootTheme);
            }
            if (!RmsSettings.showTestSettings) {
                Preference testPreference = preferenceScreen.findPreference("root_test");
                if (testPreference != null) {
                    preferenceScreen.removePreference(testPreference);
                }
            }
            // Without this flag the six fields stay null, which updateSummaries checks field by
            // field.
            if (RmsSettings.showCodecSettings) {
                this.videoWidthPref = (EditTextPreference) preferenceScreen.findPreference("video_width");
                this.codecPref = (ListPreference) preferenceScreen.findPreference("codec");
                this.bitratePref = (ListPreference) preferenceScreen.findPreference("bitrate");
                this.audioInputPref = (ListPreference) preferenceScreen.findPreference("audio_input");
                this.audioCodecPref = (ListPreference) preferenceScreen.findPreference("audio_codec");
                this.audioQualityPref = (ListPreference) preferenceScreen.findPreference("audio_quality");
            }
            // With the agent installed and enabled, the theme, connection-notification and other
            // categories are removed, and the help entry is removed from the info category. The
            // null checks cover root_theme having already been removed above.
            if (RmsApplication.isAgentInstalledAndEnabled()) {
                Preference preference = preferenceScreen.findPreference("root_theme");
                if (preference != null) {
                    preferenceScreen.removePreference(preference);
                }
                preference = preferenceScreen.findPreference("root_connection_noti");
                if (preference != null) {
                    preferenceScreen.removePreference(preference);
                }
                preference = preferenceScreen.findPreference("root_other");
                if (preference != null) {
                    preferenceScreen.removePreference(preference);
                }
                PreferenceCategory preferenceCategory = (PreferenceCategory) preferenceScreen.findPreference("root_info");
                if (preferenceCategory != null) {
                    Preference helpPreference = preferenceScreen.findPreference("rms_help");
                    if (helpPreference != null) {
                        preferenceCategory.removePreference(helpPreference);
                    }
                }
            }
            // Shows the installed version name as the summary of the version entry. A failed
            // lookup only prints the stack trace.
            try {
                if (this.activity != null) {
                    PackageInfo packageInfo = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0);
                    if (this.rmsVersionPref != null) {
                        this.rmsVersionPref.setSummary(packageInfo.versionName);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the stored width when it parses and is an even number from 2 up to the screen width.
     * For example, on a 1080-wide screen 720 is kept, while 721 (odd), 0 or 1200 are rejected. Any
     * rejected value, including a non-number, shows a toast, stores "480" and returns 480. The
     * replacement 480 is not itself checked against the screen width.
     */
    private int validateVideoWidth(SharedPreferences sharedPreferences) {
        int width = 0;
        try {
            int maxWidth = DisplayUtil.getScreenSize(this.activity).x;
            // A missing key reads as "480".
            width = Integer.parseInt(sharedPreferences.getString("video_width", "480"));
            // a usable width is even, non-negative and no wider than the screen
            if (width < 0 || width % 2 != 0 || width > maxWidth) {
                width = 0;
            }
            if (width != 0) {
                return width;
            }
        } catch (NumberFormatException e) {
            Toast.makeText(this.activity, "invalid video width, reset to 480", Toast.LENGTH_SHORT).show();
            sharedPreferences.edit().putString("video_width", "480").apply();
            return 480;
        } catch (Throwable e) {
            if (width == 0) {
                Toast.makeText(this.activity, "invalid video width, reset to 480", Toast.LENGTH_SHORT).show();
                sharedPreferences.edit().putString("video_width", "480").apply();
            }
            throw e;
        }
        // Reached only when the checks above reset the width to 0.
        Toast.makeText(this.activity, "invalid video width, reset to 480", Toast.LENGTH_SHORT).show();
        sharedPreferences.edit().putString("video_width", "480").apply();
        return 480;
    }

    /**
     * Refreshes all six summaries at once. The video, codec and bitrate entries default to an
     * empty string, and the audio entries default to "1", "3" and "5".
     */
    final void updateSummaries(SharedPreferences sharedPreferences) {
        if (RmsSettings.showCodecSettings) {
            if (this.videoWidthPref != null) {
                this.videoWidthPref.setSummary("Current value is " + sharedPreferences.getString("video_width", ""));
            }
            if (this.codecPref != null) {
                this.codecPref.setSummary("Current value is " + sharedPreferences.getString("codec", ""));
            }
            if (this.bitratePref != null) {
                this.bitratePref.setSummary("Current value is " + sharedPreferences.getString("bitrate", ""));
            }
            if (this.audioInputPref != null) {
                this.audioInputPref.setSummary("Current value is " + sharedPreferences.getString("audio_input", "1"));
            }
            if (this.audioCodecPref != null) {
                this.audioCodecPref.setSummary("Current value is " + sharedPreferences.getString("audio_codec", "3"));
            }
            if (this.audioQualityPref != null) {
                this.audioQualityPref.setSummary("Current value is " + sharedPreferences.getString("audio_quality", "5"));
            }
        }
    }

    /**
     * Refreshes only the summary for the changed key. Video width is validated, and possibly
     * reset, rather than shown raw. The audio defaults here are empty strings, unlike the ones
     * updateSummaries uses.
     */
    final void updateSummary(SharedPreferences sharedPreferences, String key) {
        if (RmsSettings.showCodecSettings) {
            if (key.equals("video_width")) {
                // When a value is reset, "480" is written back, which can trigger another change
                // callback for video_width.
                this.videoWidthPref.setSummary("Current value is " + validateVideoWidth(sharedPreferences));
            }
            if (key.equals("codec")) {
                this.codecPref.setSummary("Current value is " + sharedPreferences.getString("codec", ""));
            }
            if (key.equals("bitrate")) {
                this.bitratePref.setSummary("Current value is " + sharedPreferences.getString("bitrate", ""));
            }
            if (key.equals("audio_input")) {
                this.audioInputPref.setSummary("Current value is " + sharedPreferences.getString("audio_input", ""));
            }
            if (key.equals("audio_codec")) {
                this.audioCodecPref.setSummary("Current value is " + sharedPreferences.getString("audio_codec", ""));
            }
            if (key.equals("audio_quality")) {
                this.audioQualityPref.setSummary("Current value is " + sharedPreferences.getString("audio_quality", ""));
            }
        }
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // Only the version entry is handled: it shows a toast and returns true to mark the click
        // as consumed. Any other preference returns false.
        if (preference.equals(this.rmsVersionPref)) {
            Toast.makeText(this.activity, "click RMS Version", Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }
}
