/*
 * Handler on the looper of the thread that creates it; it hides the layout's toast on
 * MSG_HIDE_TOAST and ignores other message codes.
 */
package com.priralio.rms.sketch;

import android.os.Handler;
import android.os.Message;

final class LayoutHandler extends Handler {
	final SketchLayout layout;
	
	LayoutHandler(final SketchLayout layout) {
		super();
		this.layout = layout;
	}

	@Override
	public final void handleMessage(final Message msg) {
		switch (msg.what) {
        case SketchLayout.MSG_HIDE_TOAST:{
        	SketchLayout.hideToast(this.layout);
            break;
        }
		}
	}
}
