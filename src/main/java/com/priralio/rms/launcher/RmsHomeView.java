/*
 * Builds the full-screen home palette. Each refresh places the buttons into numbered slots of an
 * eight-slot layout: volume, MyApp and input on the service host, aspect and input on a client. It
 * then sets icons from the service's pause, input and aspect state. onShown refreshes and starts
 * touchTimer, touches hold the timer off until release, and showIconMode stops it and switches the
 * main view to ICON mode.
 */
package com.priralio.rms.launcher;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.priralio.rms.R;
import com.priralio.rms.RmsService;

public class RmsHomeView extends RmsChildView {
    public RmsHomeView(Context c, AttributeSet attrs) {
        super(c, attrs);

        // to receive touch event.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);

        // Only FLAG_LAYOUT_IN_SCREEN is set, unlike the easy-mode panel, so this window can take
        // focus and stays touch-modal.
        lp.gravity = Gravity.NO_GRAVITY;

        lp.x = 0;
        lp.y = 0;
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.height = WindowManager.LayoutParams.FILL_PARENT;

        setLayoutParams(lp);
    }

    /**
     * Refreshes the palette, then starts touchTimer, which onHidden cancels.
     */
    @Override
    final void onShown() {
        super.onShown();
        onRefresh();
        touchTimer.schedule();
    }

    @Override
    final void onHidden() {
        super.onHidden();

        touchTimer.cancel();
    }

    /**
     * Set on the first refresh so the click and touch listeners are bound only once; the slot
     * layout in onRefresh runs on every refresh.
     */
    boolean initialized = false;

    @Override
    public final void onRefresh() {
        boolean isServer = RmsService.getInstance().isServiceHost();
        // index is post-incremented after each placement. The host fills slots 0 to 7 (disconnect,
        // setting, sketch, capture, pause/resume, volume, MyApp, input). A client fills slots 0 to
        // 6, with aspect at 5 and input at 6.
        int index = 0;
        PositionType maxcount = PositionType.MAX8;
        PaletteButton btn;

        ((PaletteButton)findViewById(R.id.btnIconMode)).resetToDefault();

        btn = (PaletteButton)findViewById(R.id.btnDisconnect);
        btn.setPosition(maxcount, index++);

        btn = (PaletteButton)findViewById(R.id.btnSetting);
        btn.setPosition(maxcount, index++);

        btn = (PaletteButton)findViewById(R.id.btnSketch);
        btn.setPosition(maxcount, index++);

        btn = (PaletteButton)findViewById(R.id.btnCapture);
        btn.setPosition(maxcount, index++);

        btn = (PaletteButton)findViewById(R.id.btnPauseResume);
        btn.setPosition(maxcount, index++);

        if (isServer) {
            btn = (PaletteButton)findViewById(R.id.btnVolume);
            btn.setPosition(maxcount, index++);

            btn = (PaletteButton)findViewById(R.id.btnMyApp);
            btn.setPosition(maxcount, index++);

            btn = (PaletteButton)findViewById(R.id.btnInput_ReqStop);
            // The result of setPosition is chained to give the host's input button the unlock
            // icon.
            btn.setPosition(maxcount, index++).setBackgroundResource(R.drawable.rms_ic_touch_unlock);

            (findViewById(R.id.btnAspect)).setVisibility(INVISIBLE);

        } else {
            // On a client, aspect takes slot 5, and the host-only volume and MyApp buttons are
            // hidden but keep their click listeners.
            btn = (PaletteButton)findViewById(R.id.btnAspect);
            btn.setPosition(maxcount, index++);

            btn = (PaletteButton)findViewById(R.id.btnInput_ReqStop);
            btn.setPosition(maxcount, index++);


            (findViewById(R.id.btnVolume)).setVisibility(INVISIBLE);
            (findViewById(R.id.btnMyApp)).setVisibility(INVISIBLE);
        }

        boolean connectedInput = RmsService.getInstance().isInputChannelConnected();
        boolean isPaused = RmsService.getInstance().isPausedBy(RmsService.PAUSE_REASON_LAUNCHER);
        // true selects the fit icon below, and false selects the fill icon.
        boolean isAspectOnFitMode = RmsService.getInstance().getDestinationRatio();

        findViewById(R.id.btnPauseResume).setBackgroundResource(isPaused ? R.drawable.rms_ic_resume : R.drawable.rms_ic_pause);
        // On the host, the input button shows only while the input channel is connected; on a
        // client it stays visible and swaps between the unlock and lock icons.
        if (isServer) {
            findViewById(R.id.btnInput_ReqStop).setVisibility(connectedInput ? VISIBLE : INVISIBLE);
        } else {
            findViewById(R.id.btnInput_ReqStop).setBackgroundResource(connectedInput ? R.drawable.rms_ic_touch_unlock : R.drawable.rms_ic_touch_lock);
            findViewById(R.id.btnAspect).setBackgroundResource(isAspectOnFitMode ? R.drawable.rms_ic_aspect_fit : R.drawable.rms_ic_aspect_fill);
        }

        if (initialized == false) {
            initialized = true;

            findViewById(R.id.btnIconMode).setOnClickListener(clickListener);
            findViewById(R.id.btnDisconnect).setOnClickListener(clickListener);
            findViewById(R.id.btnSetting).setOnClickListener(clickListener);
            findViewById(R.id.btnSketch).setOnClickListener(clickListener);
            findViewById(R.id.btnCapture).setOnClickListener(clickListener);
            findViewById(R.id.btnPauseResume).setOnClickListener(clickListener);

            findViewById(R.id.btnInput_ReqStop).setOnClickListener(clickListener);
            findViewById(R.id.btnVolume).setOnClickListener(clickListener);
            findViewById(R.id.btnMyApp).setOnClickListener(clickListener);
            findViewById(R.id.btnAspect).setOnClickListener(clickListener);

            setOnTouchListener(new HomeTouchListener(this));
        }
    }

    private View.OnClickListener clickListener = new HomeClickListener(this);

    // handler, timer
    private Handler handler = new HomeHandler(this);
    DelayedTask touchTimer = new HomeTimeoutTask(this, handler);

    /**
     * Stops touchTimer before the main view switches to ICON mode.
     */
    final void showIconMode() {
        touchTimer.cancel();
        RmsMainView.getInstance().setMode(RmsMode.ICON);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // touchTimer is held off while a finger is down and scheduled again on ACTION_UP or
        // ACTION_CANCEL; the event still reaches the superclass.
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchTimer.cancel();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                touchTimer.schedule();
                break;
        }

        return super.onTouchEvent(event);
    }
}
