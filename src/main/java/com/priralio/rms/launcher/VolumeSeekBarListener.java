/*
 * Applies user drags on the dialog's volume seek bars to the audio streams. Every progress change
 * restarts the popup timer and is logged, but only changes made by the user reach the
 * AudioManager. The call bar sets the voice-call stream and never goes below 1, snapping 0 back to
 * 1. The music bar sets the music stream to the value as given and may also send it through
 * AudioTxChannel.
 */
package com.priralio.rms.launcher;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;
import android.widget.SeekBar;

import com.priralio.rms.AudioTxChannel;
import com.priralio.rms.R;
import com.priralio.rms.RmsService;

final class VolumeSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    final CallAlertDialogHelper popupBuilder;
    final PopupTimer timer;

    VolumeSeekBarListener(CallAlertDialogHelper helper,
            PopupTimer paramPopupTimer) {
        super();
        this.popupBuilder = helper;
        this.timer = paramPopupTimer;
    }

    public final void onProgressChanged(SeekBar paramSeekBar, int progress,
            boolean fromUser) {
        this.timer.restartTimer();
        Log.i(CallAlertDialogHelper.logTag, "seekbar = " + paramSeekBar.toString() + ", progress="
                + progress + " fromUser=" + fromUser);

        // Progress set from code arrives with fromUser false, so it only restarts the timer and is
        // logged.
        if (fromUser) {
            AudioManager localAudioManager = (AudioManager) this.popupBuilder.context
                    .getSystemService(Context.AUDIO_SERVICE);
            switch (paramSeekBar.getId()) {
            case R.id.call_volume_seek:
                if (progress == 0) {
                    // This setProgress call reenters onProgressChanged with fromUser false. That
                    // pass only restarts the timer, so the stream is not set twice.
                    paramSeekBar.setProgress(1);
                    localAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 1, AudioManager.FLAG_PLAY_SOUND);
                } else {
                    localAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, progress, AudioManager.FLAG_PLAY_SOUND);
                }
                break;
            case R.id.music_volume_seek:
                // Unlike the call bar, 0 passes through here, so the music stream can be muted.
                localAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_PLAY_SOUND);

                // The volume state is sent only when RmsService.volumeSyncEnabled is true and this side is the
                // service host.
                if ((RmsService.volumeSyncEnabled) && (this.popupBuilder.service.isServiceHost()))
                    AudioTxChannel.setAudioVolumeState(progress,
                            0);
                break;
            }
        }
    }

    public final void onStartTrackingTouch(SeekBar paramSeekBar) {
    }

    public final void onStopTrackingTouch(SeekBar paramSeekBar) {
    }
}
