/*
 * A small floating icon window near the top-left corner of the screen, shown as a system overlay.
 * The constructor fixes the window's type, flags, position and size, and setupIconTouch attaches
 * an IconTouchListener to the inner icon view. onTouchEvent consumes touches on the window itself
 * and records where a press began, but consumes nothing until an RmsService instance exists.
 */
package com.priralio.rms.sketch;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.priralio.rms.R;
import com.priralio.rms.RmsService;
import com.priralio.rms.core.DisplayUtil;
import com.priralio.rms.launcher.RmsView;

public class SketchIconView extends RmsView {
    /**
     * Guards setupIconTouch so the listener is attached at most once; nothing here resets it.
     */
    boolean bound = false;
    private Point touchDownPoint = new Point();

    public SketchIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Not focusable and not touch-modal, so key input and touches outside the icon still reach
        // the windows beneath it.
        WindowManager.LayoutParams wp = new WindowManager.LayoutParams (
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                PixelFormat.TRANSLUCENT);
        wp.gravity = Gravity.LEFT | Gravity.TOP;
        // Offset and size are given in dp and converted to pixels: a 96 by 44 dp window, 5 dp from
        // the left and 52 dp from the top.
        wp.x = DisplayUtil.dpToPx(5.0f);
        wp.y = DisplayUtil.dpToPx(52.0f);
        wp.width = DisplayUtil.dpToPx(96.0f);
        wp.height = DisplayUtil.dpToPx(44.0f);
        wp.windowAnimations = android.R.style.Animation_Toast;
        setLayoutParams(wp);
    }

    public final void setupIconTouch() {
        if (!bound) {
            bound = true;
            findViewById(R.id.sketch_icon).setOnTouchListener(new IconTouchListener(this));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        RmsService service = RmsService.getInstance();
        // Without a running service the event is not consumed and passes on.
        if (service == null) {
            return handled;
        }

        int x = (int)event.getRawX();
        int y = (int)event.getRawY();
        switch(event.getAction()) {
        case MotionEvent.ACTION_DOWN: {
            logDebug("SketchIconView) touch up!!");
            // Raw screen coordinates are kept, so the press point stays comparable with the
            // release point even if the window moves in between.
            touchDownPoint.set(x, y);
            handled = true;
        } break;
        case MotionEvent.ACTION_MOVE: {
            handled = true;
        } break;
        case MotionEvent.ACTION_UP: {
            boolean longClick = true;
            int moveValid = 20;
            if (moveValid > Math.abs(x - touchDownPoint.x) &&
                    moveValid > Math.abs(y - touchDownPoint.y)) {
                longClick = false;
            }
          handled = true;
        } break;
        case MotionEvent.ACTION_CANCEL: {
            handled = true;
        } break;
        }
        return handled;
    }

}
