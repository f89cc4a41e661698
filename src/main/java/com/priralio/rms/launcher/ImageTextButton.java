/*
 * A Button that draws its own icon and label over its normal drawing, either with the icon in the
 * upper third and text near the bottom, or with the icon to the left of horizontally centred text.
 * An icon from a resource keeps its own size, and a drawable's icon is capped at 54 dp per side.
 * Text size comes from a static shared by every instance and is turned into the paint size when
 * each instance is built, so useLargeText affects only buttons created afterwards. When text is
 * null, onDraw adds nothing beyond the standard button.
 */
package com.priralio.rms.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;
import com.priralio.rms.core.DisplayUtil;

public class ImageTextButton extends Button {
    static String LOG_TAG = "RMS";
    private Paint paint;
    private Bitmap icon;
    private Point iconSize;
    private static float ICON_SIZE_DP = 54;
    private String text;
    private float textX;
    private float textY;
    private float iconTextY;
    private boolean iconOnTop;
    private Rect srcRect;
    private Rect dstRect;
    /**
     * Zero means unset, and the first construction sets it to 26. The paint size is
     * DisplayUtil.dpToPx of half this value, so 26 gives dpToPx(13) and 32 gives dpToPx(16).
     */
    public static int textSize = 0;
    
    public ImageTextButton (Context context) {
        super(context);
        this.paint = new Paint();
        this.icon = null;
        this.iconSize = new Point(0, 0);
        this.text = null;
        this.iconOnTop = true;
        this.srcRect = new Rect();
        this.dstRect = new Rect();
        initPaint();
    }
     
    public ImageTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.paint = new Paint();
        this.icon = null;
        this.iconSize = new Point(0, 0);
        this.text = null;
        this.iconOnTop = true;
        this.srcRect = new Rect();
        this.dstRect = new Rect();
        initPaint();
    }
    
    public ImageTextButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.paint = new Paint();
        this.icon = null;
        this.iconSize = new Point(0, 0);
        this.text = null;
        this.iconOnTop = true;
        this.srcRect = new Rect();
        this.dstRect = new Rect();
        initPaint();
    }
    
    public static void useLargeText() {
        textSize = 32;
    }
    
    private void initPaint() {
        if(textSize == 0) {
            textSize = 26;
        }
        paint.setTextSize(DisplayUtil.dpToPx(textSize / 2.0F));
        paint.setColor(Color.WHITE);
    }
    
    private void layoutText() {
        float centerX = (float) (getWidth()/2);
        float centerY = (float) (getHeight()/2);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Ascent is negative and descent positive, so with ascent -20 and descent 5 the sum is -15
        // and textY = centerY + 7.5 places the baseline so the glyphs are centred vertically.
        float fontHeight = fontMetrics.ascent + fontMetrics.descent;
        textX = centerX - paint.measureText(text) / 2;
        textY = centerY - fontHeight / 2;
        // Uses the raw textSize in integer arithmetic, so 26 * 2 / 3 = 17 and the icon-on-top
        // baseline sits 17 px above the bottom.
        iconTextY = getHeight() - textSize*2/3;
    }
    
    public final void setIconResource(int id, String text, boolean iconOnTop) {
        this.iconOnTop = iconOnTop;
        this.text = text;
        this.icon = BitmapFactory.decodeResource(getResources(), id);
        // Resource icons are drawn at their natural bitmap size, with no cap.
        iconSize.set(icon.getWidth(), icon.getHeight());
        invalidate();
    }
    
    public final void setIconDrawable(Drawable drawable, String text) {
        if (drawable != null && text != null) {
            this.text = text;
            this.icon = ((BitmapDrawable) drawable).getBitmap();
            int maxIconSize = DisplayUtil.dpToPx(ICON_SIZE_DP);
            // Each side is capped separately, so a 100x40 bitmap under an 81 px cap is drawn
            // scaled into 81x40 and its aspect ratio changes.
            int iconWidth = Math.min(icon.getWidth(), maxIconSize);
            int iconHeight = Math.min(icon.getHeight(), maxIconSize);
                    iconSize.set(iconWidth, iconHeight);
        } else {
            // Clearing the text stops onDraw from drawing the icon as well, because every custom
            // drawing step needs non-null text.
            this.text = null;
        }
        invalidate();
    }
     
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        if (text != null) {
            if (iconOnTop) {
                if (icon != null) {
                    srcRect.set(0, 0, icon.getWidth(), icon.getHeight());
                    int l = (getWidth() - iconSize.x) / 2;
                    // Dividing the free height by 3 instead of 2 raises the icon above centre to
                    // leave room for the text below.
                    int t = (getHeight() - iconSize.y) / 3;
                    int r = l + iconSize.x;
                    int b = t + iconSize.y;
                    dstRect.set(l,t,r,b);
                    canvas.drawBitmap(icon, srcRect, dstRect, paint);
                }
                if (text != null) {
                    layoutText();
                    canvas.drawText(text, textX, iconTextY, paint);
                }
            } else {
                if (icon != null) {
                    // Text layout runs first because the icon's left edge is derived from textX.
                    layoutText();
                    srcRect.set(0, 0, icon.getWidth(), icon.getHeight());
                    // Example: textX 100 and icon width 40 give (100 - 40) / 2 - 10 = 20, and the
                    // text is then drawn at 100 + 20 + 10 = 130.
                    int l = ((int) textX - iconSize.x) / 2 - 10;
                    int t = (getHeight() - iconSize.y) / 2;
                    int r = l + iconSize.x;
                    int b = t + iconSize.y;
                    dstRect.set(l,t,r,b);
                    canvas.drawBitmap(icon, srcRect, dstRect, paint);
                }
                if (text != null) {
                    canvas.drawText(text, textX + iconSize.x/2 + 10, textY, paint);
                }
            }
        }
    }
}
