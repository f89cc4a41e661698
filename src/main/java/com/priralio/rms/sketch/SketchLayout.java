/*
 * Hosts the full-screen sketch overlay, wiring together a SketchView, a toolbar, a toast and a
 * plain background, and hands captures and hardware keys to a SketchHost controller. setController
 * must come before initViews, which reads the controller's view size. initViews must come before
 * addToWindow or any capture, since those use the views it looks up. A capture combines the host's
 * screen bitmap, or the plain background, with the strokes. An auto-save then only logs the
 * result, while a successful manual save shows a toast that a delayed handler message hides after
 * three seconds.
 */
package com.priralio.rms.sketch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.priralio.rms.R;
import com.priralio.rms.launcher.RmsView;

public class SketchLayout extends RmsView {

    SketchView sketchView;
    TextView toastView;
    SketchToolbar toolbar;
    ImageView defaultBg;
    /**
     * Stays null until setController is called; key handling and addToWindow check for null, while
     * initViews and doCapture use it directly.
     */
    SketchHost controller = null;

    /**
     * Sent with a 3000 ms delay by doCapture after a successful manual save.
     */
    static final int MSG_HIDE_TOAST = 1;
    private Handler handler = new LayoutHandler(this);

    public SketchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fills the whole screen and keeps it on, yet stays non-focusable and non-touch-modal.
        WindowManager.LayoutParams wp = new WindowManager.LayoutParams (
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        wp.gravity = Gravity.NO_GRAVITY;
        wp.x = 0;
        wp.y = 0;
        wp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wp.height = WindowManager.LayoutParams.MATCH_PARENT;
        setLayoutParams(wp);
    }

    static void hideToast(SketchLayout layout) {
        // Pairs with doCapture: after a successful manual save, allowCapture is reached only here,
        // once the toast is hidden.
        layout.toolbar.allowCapture();
        layout.toastView.setVisibility(View.GONE);
    }

    final SketchView getSketchView() {
        return sketchView;
    }

    final void setController(SketchHost c) {
        controller = c;
    }

    /**
     * Does nothing unless a touch has marked an auto-save as pending. With deferred set, the work
     * is posted to the handler; otherwise the save runs at once as an auto-save.
     */
    final void scheduleCapture(boolean deferred) {
        if (sketchView != null && sketchView.isAutoSavePending()) {
            if (deferred) {
                handler.post(new AutoSaveTask(this));
            }
            else {
                doCapture(true);
            }
        }
    }

    final SketchToolbar getToolbar() {
        return toolbar;
    }

    final void doCapture(boolean auto) {
        Bitmap screen = null;
        // While the plain background is visible, no screen bitmap is fetched, so saveSketch fills
        // its own pale background instead.
        if (defaultBg.getVisibility() != View.VISIBLE) {
            screen = controller.getScreenBitmap();
        }
        // saveSketch recycles the bitmap it is given, so screen must not be used after this call.
        boolean success = sketchView.saveSketch(screen);
        if (auto) {
            logDebug("doCapture) auto save " + ((success) ? "success!!" : "fail!"));
        }
        else if (success) {
            toastView.setVisibility(View.VISIBLE);
            // 3초뒤에 토스트 안보이도록.
            handler.sendEmptyMessageDelayed(MSG_HIDE_TOAST, 3000);
        }
        else {
            toolbar.allowCapture();
        }
    }

    final void initViews() {
        defaultBg = (ImageView) findViewById(R.id.sketch_defBg);
        // Opaque pale yellow, the same colour saveSketch fills when it has no background bitmap.
        defaultBg.setBackgroundColor(0xFFFFFED7);
        defaultBg.setVisibility(View.INVISIBLE);
        sketchView = (SketchView) findViewById(R.id.sketchView);
        sketchView.setDrawOverlay(false);
        // Requires setController to have been called first.
        Rect viewSize = controller.getViewSize();
        sketchView.setDefaultViewSize(viewSize);
        sketchView.setTouchHandler(new LayoutTouchCallback(this));
        toastView = (TextView) findViewById(R.id.sketch_toast);
        toolbar = new SketchToolbar(this, new SketchLayoutCallback(this));
    }

    final void releaseResources() {
        if (sketchView != null) {
            sketchView.releaseBitmaps();
        }
        if (toolbar != null) {
            toolbar.releasePopup();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        int code = event.getKeyCode();
        int action = event.getAction();
        logDebug(String.format("dispatchKeyEvent)+ code:%d, action:%d", code, action));

        if (action == KeyEvent.ACTION_UP) {
            switch(code) {
            // A back release is swallowed while the toolbar popup is showing and never reaches the
            // controller; only key-up events are offered to the controller at all.
            case KeyEvent.KEYCODE_BACK: if (toolbar.isPopupShowing()) return true;
            }
            handled = controller != null ? controller.onHardKeyEvent(code) : false;
        }

        // 쓸모 없는 키 버튼 이벤트 처리
        if (handled == false) {
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    @Override
    public final void addToWindow() {
        // Repeated calls while attached do nothing, so the brush is sent and the size reapplied
        // once per attach.
        if (isAddedToWindow() == true) {
            return;
        }
        if (controller != null) {
            // Sends the current local brush to the host, then reapplies the host's view size
            // before the window is attached.
            controller.sendOption(sketchView.getBrush());
            Rect viewSize = controller.getViewSize();
            sketchView.setDefaultViewSize(viewSize);
            sketchView.updateViewSize();
            // Shows the plain background and turns on overlay drawing for the stroke previews.
            if (controller.needsDefaultBackground()) {
                defaultBg.setVisibility(View.VISIBLE);
                sketchView.setDrawOverlay(true);
            }
        }
        super.addToWindow();
    }

    @Override
    public final void removeFromWindow() {
        if (isAddedToWindow() == true) {
            // Stops any airbrush and closes the popup before the window is detached; when not
            // attached, nothing happens.
            sketchView.resetPainters();
            toolbar.dismissPopup();
            super.removeFromWindow();
        }
    }

}
