/*
 * Content observer that, on any change under Settings.System, reads the music volume setting and
 * passes it to the service's onMusicVolumeChanged.
 */
package com.priralio.rms;

import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

public final class VolumeObserver extends ContentObserver {
    final StatusBarNotifier owner;

    public VolumeObserver(StatusBarNotifier notifier,Handler handler) {
        super(handler);
        owner = notifier;
    }

    public final boolean deliverSelfNotifications() {
        return super.deliverSelfNotifications();
    }

    public final void onChange(boolean selfChange) {
        super.onChange(selfChange);

        try {
            // Skipped when the owner has no service; a missing VOLUME_MUSIC setting is logged
            // instead of thrown.
            if (owner.service != null) {
                long volume = Settings.System.getLong(owner.service.getContentResolver(), Settings.System.VOLUME_MUSIC);
                owner.service.onMusicVolumeChanged(volume);
            }
        }
        catch (Settings.SettingNotFoundException e) {
            Log.e(StatusBarNotifier.TAG, Log.getStackTraceString(e));
        }
    }
}
