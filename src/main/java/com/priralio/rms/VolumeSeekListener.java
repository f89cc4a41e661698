/*
 * Applies seek bar moves made by the user to the device audio streams. The call volume bar sets
 * the voice-call stream and never goes below 1. The music bar sets the music stream, and on the
 * service host it also passes the level to AudioTxChannel when volume sync is enabled. Changes
 * made from code are logged but not applied.
 */
package com.priralio.rms;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;
import android.widget.SeekBar;

final class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {
    final AlertDialogController dialog;

    VolumeSeekListener(AlertDialogController dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        Log.i(RmsAlertDialog.logTag, "seekbar = "+bar.toString()+", progress="+progress+" fromUser="+fromUser);
        // Only user moves are applied, so setProgress calls from code, including the one below,
        // change no volume.
        if(fromUser) {
            AudioManager audio = (AudioManager)(RmsService.getInstance()).getSystemService(Context.AUDIO_SERVICE);
            switch(bar.getId()) {
                case R.id.call_volume_seek:
                    // Example: dragging the call bar to 0 sets both the bar and the voice-call
                    // volume to 1. This is the same floor that VolumeKeyListener keeps.
                    if(progress == 0) {
                        bar.setProgress(1);
                        progress = 1;
                    }
                    audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, progress, AudioManager.FLAG_SHOW_UI);
                    break;
                case R.id.music_volume_seek:
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_SHOW_UI);
                    // Volume sync runs only on the service host with the sync flag on, and passes
                    // the new music level to AudioTxChannel.
                    if(RmsService.volumeSyncEnabled && (RmsService.getInstance()).isServiceHost()) {
                        AudioTxChannel.setAudioVolumeState(progress, 0);
                    }
            }
        }

    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
