/*
 * Handles keys while the popup dialog is shown. Every key event, volume or not, restarts the popup
 * timer. Volume up and down act only on key release: they step the voice-call stream when the
 * service reports a call, and the music stream otherwise. The new level is copied into the
 * matching seek bar of the dialog view when that bar exists. Volume keys are consumed on both down
 * and up; any other key returns false, so the dialog keeps handling it.
 */
package com.priralio.rms.launcher;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import com.priralio.rms.R;

final class VolumeKeyListener implements DialogInterface.OnKeyListener {

    final CallAlertDialogHelper popupBuilder;
    final View dialogView;
    final PopupTimer timer;

    VolumeKeyListener(CallAlertDialogHelper helper, View paramView,
            PopupTimer paramPopupTimer) {
        super();
        this.popupBuilder = helper;
        this.dialogView = paramView;
        this.timer = paramPopupTimer;
    }

    // Steps the stream volume by one, clamped to [1, max], and returns the new value.
    private int adjustVolume(int streamType, boolean up) {
        // Starts at 1, so any step that would reach 0 or below ends at 1.
        int i = 1;
        AudioManager localAudioManager = (AudioManager) this.popupBuilder.context
                .getSystemService(Context.AUDIO_SERVICE);
        int j = localAudioManager.getStreamVolume(streamType);
        int k = localAudioManager.getStreamMaxVolume(streamType);
        int m = (up ? 1 : -1) + j;
        // Example: volume 1 stepped down gives 0, so the result stays 1. With max 7, volume 7
        // stepped up gives 8, which is clamped to 7.
        if (m > 0) {
            if (m > k) {
                i = k;
            } else {
                i = m;
            }
        }
        // FLAG_PLAY_SOUND asks the system to play a feedback sound with the change.
        localAudioManager.setStreamVolume(streamType, i, AudioManager.FLAG_PLAY_SOUND);
        return i;
    }

    private void adjustCallVolume(boolean up) {
        int i = adjustVolume(AudioManager.STREAM_VOICE_CALL, up);
        SeekBar localSeekBar = (SeekBar) this.dialogView
                .findViewById(R.id.call_volume_seek);
        if (localSeekBar != null)
            localSeekBar.setProgress(i);
    }

    private void adjustMusicVolume(boolean up) {
        int i = adjustVolume(AudioManager.STREAM_MUSIC, up);
        SeekBar localSeekBar = (SeekBar) this.dialogView
                .findViewById(R.id.music_volume_seek);
        if (localSeekBar != null)
            localSeekBar.setProgress(i);
    }

    public final boolean onKey(DialogInterface paramDialogInterface,
            int keyCode, KeyEvent paramKeyEvent) {
        // Starts true, so both volume cases consume the event on down as well as up.
        boolean bool = true;
        this.timer.restartTimer();
        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_UP:
            // Acting only on ACTION_UP means one press steps the volume once, even though
            // ACTION_DOWN also arrives here.
            if (paramKeyEvent.getAction() == KeyEvent.ACTION_UP) {
                if (this.popupBuilder.service.isCalling()) {
                    this.adjustCallVolume(true);
                } else {
                    this.adjustMusicVolume(true);
                }
            }
            break;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            if (paramKeyEvent.getAction() == KeyEvent.ACTION_UP) {
                if (this.popupBuilder.service.isCalling()) {
                    this.adjustCallVolume(false);
                } else {
                    this.adjustMusicVolume(false);
                }
            }
            break;
        default:
            bool = false;
            break;
        }
        return bool;
    }
}
