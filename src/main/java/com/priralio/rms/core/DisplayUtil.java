/*
 * Converts dp values to pixels using display metrics cached by init, recycles bitmaps and reads
 * the screen size. Call init first; until then dpToPx uses a density of 2.0 and dpToPxScaled falls
 * back to dpToPx.
 */
package com.priralio.rms.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.WindowManager;

public final class DisplayUtil {
	private static float density = 2.0F;
	static Resources resources = null;
	private static float densityDpi = 0.0F;

	public static int dpToPx(float paramFloat) {
		// Adding 0.5 before the int cast rounds to the nearest pixel; with density 1.5, 3 dp gives
		// (int) 5.0 = 5.
		return (int) (0.5F + density * paramFloat);
	}

	public static void init(Context paramContext) {
		resources = paramContext.getResources();
		density = resources.getDisplayMetrics().density;
		densityDpi = resources.getDisplayMetrics().densityDpi;
	}

	public static void recycle(Bitmap paramBitmap) {
		if (paramBitmap != null) {
			paramBitmap.recycle();
		}
	}

	public static int dpToPxScaled(float paramFloat) {
		if (densityDpi == 0.0F) {
			return dpToPx(paramFloat);
		}
		// The scale is dpi over the 160 baseline, so 240 dpi and 10 dp give 1.5 * 10 = 15.
		return Math.round(densityDpi / 160.0F * paramFloat);
	}

	public static Point getScreenSize(Context context) {
		Point localPoint = new Point();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getSize(localPoint);
		return localPoint;
	}
}
