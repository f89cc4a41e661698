/*
 * Passes sketch view touch callbacks on: shrinking to RmsService, touches to the controller for
 * sending, and the first touch to a toolbar refresh.
 */
package com.priralio.rms.sketch;

import android.view.MotionEvent;

import com.priralio.rms.RmsService;

final class LayoutTouchCallback implements SketchTouchHandler {
    final SketchLayout layout;

    LayoutTouchCallback(final SketchLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onShrink() {
        RmsService.getInstance().shrinkSketch(true);
    }

    @Override
    public final void onTouchEvent(MotionEvent event) {
        // Every touch closes the toolbar popup, even with no controller to forward to.
        this.layout.toolbar.dismissPopup();
        if (this.layout.controller != null) this.layout.controller.sendTouchEvent(event);
    }

    @Override
    public final void onFirstTouch() {
        this.layout.toolbar.updateToolbar();
    }
}
