/*
 * On a dialog click, fetches the audio service without keeping it, then switches on the clicked
 * view's id. The switch lists no cases, so no click changes any state.
 */
package com.priralio.rms;

import android.content.Context;
import android.view.View;

final class AudioClickListener implements View.OnClickListener {
    final AlertDialogController dialog;

    AudioClickListener(AlertDialogController dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        RmsService.getInstance().getSystemService(Context.AUDIO_SERVICE);
        switch (v.getId()) {
        }
    }
}
