/*
 * Copies the app settings from the default SharedPreferences into its own fields and into
 * RmsService, then reloads them all on every preference change. registerListener must be called
 * first. It stores the context that loadPreferences and unregisterListener use, sets the theme
 * default, applies the XML defaults, loads once and only then registers. When a change turns
 * no_rms on, it also ends mirror chat or the open server connection.
 */
package com.priralio.rms;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

final class RmsPreferences implements SharedPreferences.OnSharedPreferenceChangeListener {
    private Context context;
    final RmsService service;
    /**
     * Theme 2 is the base default. registerListener raises it to 1 when the audio hook is
     * available.
     */
    int themeType = 2;
    boolean soundOn = true;
    boolean vibrationOn = true;
    boolean privacyMessage = true;
    boolean privacyCall = false;
    /**
     * Holds the last loaded no_rms value so that a reload can tell whether it flipped.
     */
    boolean noRms = false;

    RmsPreferences(RmsService rmsService) {
        this.service = rmsService;
    }

    private void loadPreferences() {
        boolean rmsEnabled = true;
        SafeLog.info(RmsService.TAG, "RMS load preference");
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        // On a null result every field and service setting keeps its previous value.
        if (defaultSharedPreferences == null) {
            SafeLog.error(RmsService.TAG, "sharedPreferences is null!!");
            return;
        }
        this.themeType = defaultSharedPreferences.getInt("theme_type", this.themeType);
        // Theme 1 depends on the audio hook, so without the hook a stored 1 falls back to 2.
        if (!this.service.isAudioHookAvailable() && this.themeType == 1) {
            this.themeType = 2;
        }
        // The value is stored as a string: 0 means sound only, 1 vibration only, 2 both (the
        // default), and any other number neither. A non-numeric string makes parseInt throw
        // NumberFormatException.
        switch (Integer.parseInt(defaultSharedPreferences.getString("sound_vibration", Integer.toString(2)))) {
            case 0:
                this.soundOn = true;
                this.vibrationOn = false;
                break;
            case 1:
                this.soundOn = false;
                this.vibrationOn = true;
                break;
            case 2:
                this.soundOn = true;
                this.vibrationOn = true;
                break;
            default:
                this.soundOn = false;
                this.vibrationOn = false;
                break;
        }
        this.privacyMessage = defaultSharedPreferences.getBoolean("privacy_message", true);
        this.privacyCall = defaultSharedPreferences.getBoolean("privacy_call", false);
        // Address and port default to the service's current values, so missing keys leave them
        // unchanged. A non-numeric port string throws from parseInt.
        this.service.serverAddress = defaultSharedPreferences.getString("server_address", this.service.serverAddress);
        this.service.serverPort = Integer.parseInt(defaultSharedPreferences.getString("server_port", Integer.toString(this.service.serverPort)));
        RmsService.ALWAYS_USE_RELAY_SERVER = defaultSharedPreferences.getBoolean("relayonlymode", RmsService.ALWAYS_USE_RELAY_SERVER);
        SafeLog.debug(RmsService.TAG, "ALWAYS_USE_RELAY_SERVER = " + RmsService.ALWAYS_USE_RELAY_SERVER);
        // Runs only after the address, port and relay flag have all been written, so it sees the
        // new values.
        this.service.applyServerSettings();
        boolean noRmsValue = defaultSharedPreferences.getBoolean("no_rms", false);
        // rmsSwitch is toggled only when no_rms actually flips. noRms starts false, so a first
        // load with no_rms set disables it.
        if (this.noRms != noRmsValue) {
            if (noRmsValue) {
                rmsEnabled = false;
            }
            this.service.rmsSwitch.setEnabled(rmsEnabled);
        }
        this.noRms = noRmsValue;
        // Called last, once every field above has been updated.
        this.service.applyPreferences();
    }

    final void unregisterListener() {
        PreferenceManager.getDefaultSharedPreferences(this.context).unregisterOnSharedPreferenceChangeListener(this);
    }

    final void registerListener(Context context) {
        this.context = context;
        try {
            PackageInfo packageInfo = this.service.getPackageManager().getPackageInfo(this.service.getPackageName(), 0);
            // If the package lookup fails, the version line is simply not logged.
            SafeLog.info(RmsService.TAG, String.format("RMS Version >>> %s (code %d)", packageInfo.versionName, packageInfo.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (this.service.isAudioHookAvailable()) {
            this.themeType = 1;
        }
        // With readAgain set to false, the XML defaults are written only if they have not been
        // applied before.
        PreferenceManager.setDefaultValues(this.context, R.xml.preference, false);
        loadPreferences();
        // Registration comes after the first load, so that load does not trigger the change
        // callback.
        PreferenceManager.getDefaultSharedPreferences(this.context).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        loadPreferences();
        // Only turning no_rms on tears connections down. Turning it off relies on loadPreferences
        // having already re-enabled rmsSwitch.
        if (!"no_rms".equals(key) || !this.noRms) {
            return;
        }
        SafeLog.error(RmsService.TAG, "check NoRMS!!");
        if (this.service.isMirrorChatMode()) {
            // Mirror chat takes priority. Otherwise the server link is dropped and its UDP
            // connection closed, but only if a connection is available.
            this.service.stopMirrorChat(true);
        } else if (this.service.isConnectionAvailable()) {
            this.service.rmsServer.onDisconnect();
            this.service.rmsServer.closeUdpConnection();
        }
    }
}
