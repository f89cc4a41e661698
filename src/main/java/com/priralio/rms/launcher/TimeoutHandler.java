/*
 * Runs the callback's onTimeout when message 1 arrives and a callback is set; other message codes
 * are ignored. Every message then goes to the base Handler, which binds to the creating thread's
 * looper.
 */
package com.priralio.rms.launcher;

import android.os.Handler;
import android.os.Message;

final class TimeoutHandler extends Handler {

    final PopupTimer timer;
    final TimeoutCallback callback;

    TimeoutHandler(PopupTimer paramPopupTimer,
            TimeoutCallback paramCallback) {
        this.timer = paramPopupTimer;
        this.callback = paramCallback;
    }

    public final void handleMessage(Message paramMessage) {
        if ((paramMessage.what == 1)) {
        	if(this.callback != null){
        		this.callback.onTimeout();
        	}
        }
        super.handleMessage(paramMessage);
    }
}
