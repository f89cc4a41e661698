/*
 * Holds dialog settings and a timeout. startTimer sets the timeout to 2000 ms, creates a
 * TimeoutHandler tied to the callback and posts message 1 after that delay. restartTimer drops the
 * pending message and posts a fresh one, so each call pushes the timeout back a full interval.
 * startTimer must run before restartTimer, because the handler starts out null.
 */
package com.priralio.rms.launcher;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.view.View;

import com.priralio.rms.DialogType;

public final class PopupTimer {

    int iconResId = 0;
    int titleResId = 0;
    int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    View contentView = null;
    CharSequence message = null;
    DialogInterface.OnKeyListener keyListener = null;
    DialogType buttonType = DialogType.NONE;
    int positiveResId = 0;
    int negativeResId = 0;
    View.OnClickListener positiveListener = null;
    View.OnClickListener negativeListener = null;
    long timeoutMillis = 0L;
    private Handler timerHandler = null;

    final void restartTimer() {
        timerHandler.removeMessages(1);
        timerHandler.sendEmptyMessageDelayed(1, timeoutMillis);
    }

    final void startTimer(TimeoutCallback callback) {
        this.timeoutMillis = 2000L;

        this.timerHandler = new TimeoutHandler(this, callback);

        this.timerHandler.sendEmptyMessageDelayed(1, timeoutMillis);
    }
}
