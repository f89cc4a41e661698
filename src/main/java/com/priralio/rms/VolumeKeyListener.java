/*
 * Takes over the hardware volume keys while the dialog is shown. Each release of a volume key
 * moves the voice-call stream by one step, kept between 1 and the stream maximum. The change is
 * shown in the system volume UI and mirrored on the dialog's call seek bar.
 */
package com.priralio.rms;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.SeekBar;

final class VolumeKeyListener implements DialogInterface.OnKeyListener {
    final AlertDialogController dialog;

    VolumeKeyListener(AlertDialogController dialog) {
        this.dialog = dialog;
    }

    private void adjustVolume(boolean up) {
        AudioManager audioManager = (AudioManager)((RmsService.getInstance()).getSystemService(Context.AUDIO_SERVICE));
        int currentVol = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

        int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

        if(up) {
            currentVol += 1;
        } else {
            currentVol = currentVol - 1;
        }

        // The call volume never drops below 1
        if (currentVol <= 0) {
            currentVol = 1;
        } else if(currentVol > maxVol) {
            currentVol = maxVol;
        }

        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, currentVol, AudioManager.FLAG_SHOW_UI);

        // The seek bar is looked up in the dialog's volume view and updated only if found.
        // setProgress reports fromUser as false, so VolumeSeekListener does not set the volume a
        // second time.
        SeekBar bar = (SeekBar)(this.dialog.volumeView.findViewById(R.id.call_volume_seek));
        if(bar != null) {
            bar.setProgress(currentVol);
        }
    }

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        boolean handled;
        switch(keyCode) {
        // Press and release are both consumed, so the system applies no change of its own. Only
        // the release acts, so one press makes exactly one step.
        case KeyEvent.KEYCODE_VOLUME_DOWN: // 25
            if(event.getAction() == KeyEvent.ACTION_UP) {
                this.adjustVolume(false);
            }

            handled = true;
            break;
        case KeyEvent.KEYCODE_VOLUME_UP: // 24
            if(event.getAction() == KeyEvent.ACTION_UP) {
                this.adjustVolume(true);
            }

            handled = true;
            break;
        default:
            handled = false;
        }

        return handled;
    }
}
