/*
 * Base view for children of RmsMainView. Subclasses override the three empty hooks. onMeasure
 * calls onShown or onHidden on every measure pass, so these hooks may run many times in a row and
 * must allow repeats. The static helpers reach the RmsMainView singleton.
 */
package com.priralio.rms.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

/*
    Util class for a <child of RmsMainView>
    with its mode-change event
 */
public class RmsChildView extends RmsView {

    public RmsChildView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void onShown() {}
    void onHidden() {}
    void onRefresh() {}

    /**
     * Visibility seen at the latest measure pass.
     */
    int lastVisibility = View.INVISIBLE;

    @Override
    protected void onAnimationEnd() {
        logDebug("onAnimationEnd");
        super.onAnimationEnd();
    }

    @Override
    protected void onAnimationStart() {
        logDebug("onAnimationStart");
        super.onAnimationStart();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Report the current visibility on every measure pass.
        int newVisibility = this.getVisibility();
        lastVisibility = newVisibility;
        if (newVisibility == View.VISIBLE) {
            onShown();
        } else {
            onHidden();
        }
    }

    /**
     * Switches the mode on the shared main view.
     */
    static void sendToMain(RmsMode mode) {
        RmsMainView.getInstance().setMode(mode);
    }


    static RmsMainView getMainView() {
        return RmsMainView.getInstance();
    }

    // Updates the window position and size of this view.
    final void setWindowBounds(int x, int y, int w, int h) {
        // Nothing changes when there are no window params.
        WindowManager.LayoutParams lp = getWindowParams();
        if (lp != null) {
            lp.x = x;
            lp.y = y;
            lp.width = w;
            lp.height = h;

            updateLayout();
        }
    }

}
