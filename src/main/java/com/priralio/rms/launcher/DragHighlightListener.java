/*
 * Changes a row's look while it is dragged. onViewShown hides the view, saves its drawing-cache
 * background color, paints the highlight color and hides its R.id.dragndrop image. onViewHidden
 * shows both again and restores the saved color. The calls must come in pairs, because one
 * saved-color field is shared by all views.
 */
package com.priralio.rms.launcher;

import android.view.View;
import android.widget.ImageView;

import com.priralio.rms.R;

final class DragHighlightListener implements ViewActionListener {
    final MyApplication application;
    int highlightColor;
    int savedBackgroundColor;

    DragHighlightListener(MyApplication paramMyApplication) {
        super();
        this.application = paramMyApplication;
        this.highlightColor = -524238656;
    }

    @Override
    public final void onViewShown(View paramView) {
        paramView.invalidate();
        paramView.setVisibility(View.INVISIBLE);
        // The saved value is the drawing-cache background color, not the view's background
        // drawable.
        this.savedBackgroundColor = paramView.getDrawingCacheBackgroundColor();
        paramView.setBackgroundColor(this.highlightColor);
        ImageView localImageView = (ImageView) paramView
                .findViewById(R.id.dragndrop);
        if (localImageView != null)
            localImageView.setVisibility(View.INVISIBLE);
    }

    @Override
    public final void onViewHidden(View paramView) {
        paramView.setVisibility(View.VISIBLE);
        paramView.setBackgroundColor(this.savedBackgroundColor);
        ImageView localImageView = (ImageView) paramView
                .findViewById(R.id.dragndrop);
        if (localImageView != null)
            localImageView.setVisibility(View.VISIBLE);
    }
}
