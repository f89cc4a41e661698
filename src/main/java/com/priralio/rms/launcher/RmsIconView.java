/*
 * Shows a floating 72 dp icon window whose image and background animation follow the service's
 * current UiStatus; mirror-chat mode hides it in READY and DISCONNECT. Touches use raw screen
 * coordinates. A press schedules message 1 after the long-press timeout, and moving more than 20
 * px cancels it. ACTION_MOVE drags the window while isDragged is set. A release either saves the
 * dragged position to default SharedPreferences or, after a small movement, reports a tap to
 * RmsService. The constructor reads the saved position back.
 */
package com.priralio.rms.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

import com.priralio.rms.UiStatus;
import com.priralio.rms.R;
import com.priralio.rms.RmsService;
import com.priralio.rms.core.DisplayUtil;

public class RmsIconView extends RmsChildView {

    /**
     * Read once when the class is initialized; message 1 becomes due this long after ACTION_DOWN.
     */
    private static final int longPressTimeout = ViewConfiguration.getLongPressTimeout();

    /**
     * Window top-left in screen pixels, changed by moveTo and saved when a drag ends; getPosition
     * returns this same instance, so a caller that changes it changes the icon's state.
     */
    Point position = new Point();				// current position
    Point iconCenter = new Point();

    boolean isLandscape = false;

    private UiStatus uiStatus = UiStatus.READY;
    private ImageView iconView = null;

    /**
     * Looks up R.id.rms_icon once and caches it; the child must be inflated before the first call.
     */
    final ImageView getIconView() {
        if (iconView == null) {
            iconView = (ImageView)findViewById(R.id.rms_icon);
        }
        return iconView;
    }

    /**
     * Cancels animationTimer, clears any view animation and restores full opacity, so each press
     * and refresh starts from a fully visible icon.
     */
    void resetIconState() {
        animationTimer.cancel();
        getIconView().setAnimation(null);
        getIconView().setAlpha(1.0f);
    }

    public static int getIconSize() {
        return DisplayUtil.dpToPx(72.0F);
    }

    public RmsIconView(Context c, AttributeSet attrs) {
        super(c, attrs);

        // to adjust initial value
        Point screenSize = DisplayUtil.getScreenSize(getContext());
        int scrWidth = screenSize.x;
        int scrHeight = screenSize.y;
        int sbHeight = DisplayUtil.dpToPx(25.0F);
        int icPosOffset = DisplayUtil.dpToPx(13.0F);
        // Subtracts the icon size before halving: if the screen is 1080x1920 and getIconSize()
        // gives 216 px, iconCenter is (432, 852).
        iconCenter.set(
                (scrWidth - getIconSize())/2,
                (scrHeight - getIconSize())/2);

        // position icon
        Point mPos = RmsService.getInstance().getDeviceProfile().getIconPosition(screenSize, sbHeight, icPosOffset);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RmsService.getInstance());
        // A position saved by an earlier drag overrides the device profile's default, which comes
        // from the screen size, a 25 dp status bar height and a 13 dp offset.
        int xpos = sp.getInt("iconpos_x", mPos.x);
        int ypos = sp.getInt("iconpos_y", mPos.y);
        position.set(xpos, ypos);

        Log.i(TAG, String.format("init icon pos : Screen(%d,%d), StatusBar_H(%d), iconSize(%d), iconOffset(%d) ==> mPos(%d, %d)",
                scrWidth, scrHeight,
                sbHeight, getIconSize(), icPosOffset,
                position.x, position.y));

        /** to receive touch event. */
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);

        // FLAG_NOT_TOUCH_MODAL lets touches outside this small window reach the windows behind,
        // and FLAG_NOT_FOCUSABLE keeps key focus away from it; x and y start at the restored
        // position.
        lp.gravity = Gravity.NO_GRAVITY;
        lp.x = xpos;
        lp.y = ypos;
        lp.width = DisplayUtil.dpToPx(72.0F);
        lp.height = DisplayUtil.dpToPx(72.0F);
        lp.windowAnimations = android.R.style.Animation_Toast;

        setLayoutParams(lp);
    }

    /**
     * Package-visible; this class only clears it, on ACTION_DOWN. While it is true, ACTION_MOVE
     * moves the window and ACTION_UP saves the position.
     */
    boolean isDragged = false;
    private Point downPoint = new Point();
    private Point lastPoint = new Point();
    private Handler handler = new IconHandler(this);

    /**
     * Captured only when a drag ends; getIconRect builds its rectangle from it, so before any drag
     * the rectangle starts at (0, 0).
     */
    int screenLocation[] = new int[2];

    private DelayedTask animationTimer = new IconFadeTask(this, handler);

    @Override
    final void onShown() {
        super.onShown();
        onRefresh();
    }

    final void moveTo(int x, int y) {
        position.set(x, y);
        setWindowBounds(x, y, getWindowParams().width, getWindowParams().height);
    }

    @Override
    final void onHidden() {
        super.onHidden();
    }

    @Override
    public final void onRefresh() {
        boolean mirrorChat = RmsService.getInstance().isMirrorChatMode();
        UiStatus oldStatus = uiStatus;
        uiStatus = RmsService.getInstance().getCurrentUiStatus();

        // In mirror-chat mode, READY and DISCONNECT map to no image and hide the view, while the
        // other states show their image and schedule animationTimer; in both branches, unlisted
        // states fall through to READY.
        if (mirrorChat) {
            int resid = 0;
            switch(uiStatus) {
                default:
                case READY:
                    resid = 0;
                    break;
                case CONNECT:
                    resid = R.drawable.rms_btn_connect;
                    break;
                case CONNECT_INPUT:
                    resid = R.drawable.rms_btn_touch;
                    break;
                case PAUSE:
                    resid = R.drawable.rms_btn_pause;
                    break;
                case DISCONNECT:
                    resid = 0;
                    break;
            }

            resetIconState();
            getIconView().setBackgroundResource(0);

            if (resid != 0) {
                setVisibility(VISIBLE);
                getIconView().setImageResource(resid);
                invalidate();
                animationTimer.schedule();
            } else {
                setVisibility(INVISIBLE);
            }

        } else {
            int resid = 0;
            switch(uiStatus) {
                default:
                case READY:
                    resid = R.drawable.rms_btn_ready;
                    break;
                case CONNECT:
                    resid = R.drawable.rms_btn_connect;
                    break;
                case CONNECT_INPUT:
                    resid = R.drawable.rms_btn_touch;
                    break;
                case PAUSE:
                    resid = R.drawable.rms_btn_pause;
                    break;
                case DISCONNECT:
                    resid = R.drawable.rms_btn_disconnect;
                    break;
            }

            getIconView().setImageResource(resid);
            invalidate();

            resetIconState();
            if (uiStatus == UiStatus.READY) {
                // View.setBackgroundResource ignores a repeat of the current resource id, so
                // clearing to 0 first forces a fresh AnimationDrawable that starts at its first
                // frame; the cast needs rms_ready to be an animation drawable.
                getIconView().setBackgroundResource(0);
                getIconView().setBackgroundResource(R.drawable.rms_ready);
                ((AnimationDrawable)getIconView().getBackground()).start();
            } else if (uiStatus == UiStatus.DISCONNECT) {
                // The disconnect animation is restarted only when the status has just become
                // DISCONNECT, so repeated refreshes while disconnected leave the running animation
                // alone.
                if (oldStatus != uiStatus) {
                    getIconView().setBackgroundResource(0);
                    getIconView().setBackgroundResource(R.drawable.rms_disconnect);
                    ((AnimationDrawable)getIconView().getBackground()).start();
                }
            } else {
                getIconView().setBackgroundResource(0);
            }
        }
    }

    final Rect getIconRect() {
        return new Rect(screenLocation[0], screenLocation[1],
                screenLocation[0] + getIconView().getWidth(),
                screenLocation[1] + getIconView().getHeight());
    }

    final Point getPosition() {
        return position;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            isLandscape = false;
        } else {
            isLandscape = true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are ignored until the service instance exists, because the release path calls
        // into it.
        if (RmsService.getInstance() == null) {
            return false;
        }

        // Raw coordinates are used because the window itself moves during a drag, which would
        // shift view-relative coordinates under the finger.
        int eventX = (int)event.getRawX();
        int eventY = (int)event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                resetIconState();
                downPoint.set(eventX, eventY);
                lastPoint.set(eventX, eventY);
                isDragged = false;

                // message 1 fires after the long-press timeout
                handler.removeMessages(1);
                // getDownTime and sendEmptyMessageAtTime both use the uptime clock, so the message
                // is due exactly longPressTimeout after the press began; removeMessages first
                // drops any stale copy.
                handler.sendEmptyMessageAtTime(
                        1,
                        (event.getDownTime() + longPressTimeout));
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves by the delta since the last event: with position (100, 200) and lastPoint
                // (500, 600), an event at (510, 590) moves the window to (110, 190).
                if (isDragged) {
                    moveTo(
                            position.x + eventX - lastPoint.x,
                            position.y + eventY - lastPoint.y);
                    lastPoint.set(eventX, eventY);
                } else {
                    if (20 < Math.abs(eventX - downPoint.x)
                            || 20 < Math.abs(eventY - downPoint.y)) {
                        handler.removeMessages(1);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Outside READY, animationTimer is scheduled again on release, because ACTION_DOWN
                // cancelled it through resetIconState.
                if (uiStatus != UiStatus.READY) {
                    animationTimer.schedule();
                }

                handler.removeMessages(1);

                logDebug( "onTouchEvent) MotionEvent.ACTION_UP");

                if (isDragged) {
                    // After a drag, the new on-screen location is captured, the service recomputes
                    // its untouchable rect, and the position is saved with commit, which writes
                    // synchronously.
                    getIconView().getLocationOnScreen(screenLocation);			// screen
                    RmsService.getInstance().updateUntouchableRect();
                    PreferenceManager.getDefaultSharedPreferences(RmsService.getInstance()).edit()
                            .putInt("iconpos_x", position.x).putInt("iconpos_y", position.y).commit();
                }

                if (!isDragged) {
                    // A tap needs less than 20 px on both axes; a move of exactly 20 px neither
                    // cancels the long press in ACTION_MOVE nor counts as a tap.
                    if (20 > Math.abs(eventX - downPoint.x) &&
                            20 > Math.abs(eventY - downPoint.y)) {
                        RmsService.getInstance().onRmsIconSelected();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture schedules animationTimer like a release, but saves nothing
                // and reports no tap.
                if (uiStatus != UiStatus.READY) {
                    animationTimer.schedule();
                }

                handler.removeMessages(1);
                break;
            default:
                return false;
        }

        return true;
    }
}
