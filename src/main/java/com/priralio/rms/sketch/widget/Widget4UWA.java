/*
 * Holds SketchButton, a Button that draws one centred bitmap on top of its normal drawing.
 * setBitmaps decodes the bitmaps from resources and recycles each one it replaces. onDraw picks
 * the pressed bitmap, then the focus bitmap while highlighted, then the normal one, skipping any
 * that is null.
 */
package com.priralio.rms.sketch.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

import com.priralio.rms.core.DisplayUtil;

/**
 * Widgets of the sketch toolbar.
 */
public final class Widget4UWA {
	/**
	 * No instances; the class only holds nested widgets.
	 */
	private Widget4UWA() {
	}

	/**
	 * A toolbar button drawn from three bitmaps: pressed, else focus while highlighted, else
	 * normal, centred. A disabled button is drawn faded.
	 */
	public static class SketchButton extends Button {
		private Bitmap normalBitmap, pressedBitmap, focusBitmap;
		private boolean highlighted = false;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

		public SketchButton(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		/**
		 * A resource id of 0 keeps the current bitmap; otherwise the old one is recycled.
		 */
		public final SketchButton setBitmaps(int normal, int pressed, int focus) {
			if (normal != 0) {
				// The old bitmap is recycled before its replacement is decoded, so no other code
				// may keep drawing it.
				DisplayUtil.recycle(normalBitmap);
				normalBitmap = BitmapFactory.decodeResource(getResources(), normal);
			}
			if (pressed != 0) {
				DisplayUtil.recycle(pressedBitmap);
				pressedBitmap = BitmapFactory.decodeResource(getResources(), pressed);
			}
			if (focus != 0) {
				DisplayUtil.recycle(focusBitmap);
				focusBitmap = BitmapFactory.decodeResource(getResources(), focus);
			}
			invalidate();
			return this;
		}

		public final void setHighlighted(boolean highlighted) {
			// Returning early when nothing changed avoids a needless redraw.
			if (this.highlighted == highlighted)
				return;
			this.highlighted = highlighted;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			Bitmap bitmap = isPressed() && pressedBitmap != null ? pressedBitmap
					: highlighted && focusBitmap != null ? focusBitmap : normalBitmap;
			if (bitmap != null) {
				// Disabled buttons are drawn at alpha 96 of 255, about 38 percent.
				paint.setAlpha(isEnabled() ? 255 : 96);
				// Integer centring: a button 100 wide with a bitmap 40 wide draws it at x = 30.
				canvas.drawBitmap(bitmap, (getWidth() - bitmap.getWidth()) / 2,
						(getHeight() - bitmap.getHeight()) / 2, paint);
			}
		}
	}
}
