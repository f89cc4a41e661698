/*
 * A button placed inside a FrameLayout through its margins and size and moved between slots named
 * by a PositionType and an index. The LayoutPositions singleton supplies each slot's coordinates.
 * placeAt lays the button out again only when the slot or index changes, and it sets visibility on
 * every call. resetToDefault moves the button to the center and clears the slot, so the next
 * placeAt always lays it out again.
 */
package com.priralio.rms.launcher;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.FrameLayout;

public class PaletteButton extends Button {
    private static String logTag = "RMS";
    private PositionType slot = PositionType.NONE;
    private int index = 0;
    private boolean enlarged = false;

    public PaletteButton(Context context) {
        super(context);
    }

    public PaletteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PaletteButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Positions the button through its FrameLayout.LayoutParams.
    private void updateLayout(int x, int y, int width, int height) {
        String log = String.format("updatePosition: %d, %d, %d, %d", x, y, width, height);

        // When enlarged, 15% of the width is taken from both sides and half of it is added to x
        // and y, so the box stays centered. Example: width 100 gives d 15, x and y grow by 7, and
        // width and height become 85.
        if (enlarged) {
            int d = (int)(width * 0.15f);
            x += (d/2);
            y += (d/2);
            width -= d;
            height -= d;
        }

        // The layout params must be FrameLayout.LayoutParams, or the cast throws.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.getLayoutParams();
        lp.leftMargin = x;
        lp.topMargin = y;
        lp.width = width;
        lp.height = height;
        this.setLayoutParams(lp);
    }

    final PaletteButton setPosition(PositionType position, int index) {
        return placeAt(position, index, true);
    }

    final PaletteButton placeAt(PositionType position, int index, boolean show) {
        boolean changed = false;

        if (slot != position || this.index != index) {
            slot = position;
            this.index = index;
            changed = true;
        }

        if (changed) {
            // Button is a square whose side is the height from LayoutPositions.
            Point p = LayoutPositions.getInstance().getPosition(position, index);
            int width = LayoutPositions.getInstance().getHeight();
            updateLayout(p.x, p.y, width, width);
        }

        this.setVisibility((show) ? VISIBLE : INVISIBLE);

        return this;
    }

    /**
     * Only sets the flag; it takes effect at the next updateLayout and is never cleared here.
     */
    final void enlarge() {
        enlarged = true;
    }

    // Moves the button back to its default position.
    final PaletteButton resetToDefault() {
        // The slot is cleared, so the next placeAt lays the button out again.
        slot = PositionType.NONE;
        Point p = LayoutPositions.getInstance().getCenter();
        int width = LayoutPositions.getInstance().getWidth();
        this.updateLayout(p.x, p.y, width, width);

        this.setVisibility(VISIBLE);

        return this;
    }
}
