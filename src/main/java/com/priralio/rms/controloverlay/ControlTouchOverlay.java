/*
 * Same overlay as the Transaction-based variant, built on the older global transaction API: each
 * change is made directly on the SurfaceControl between SurfaceControl.openTransaction and
 * closeTransaction. The constructor creates a hidden surface of the bitmap's size at layer 300000
 * and draws the bitmap into it once. moveTo then positions the surface so the bitmap's centre sits
 * on the point and shows it, and hide hides it. The bitmap's width and height are kept for
 * centring.
 */
package com.priralio.rms.controloverlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceControl;
import android.view.SurfaceSession;
import android.view.WindowManager;

/** Shows a bitmap on its own high-layer surface, centred on a given point. */
public final class ControlTouchOverlay {
	private int width = 100;
	private int height = 100;
	private final Surface surface = new Surface();
	private final SurfaceControl control;

	public ControlTouchOverlay(Context context, Bitmap bitmap) {
		SurfaceSession session = new SurfaceSession();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay();

		// Changes made on any SurfaceControl between open and close are grouped and applied
		// together at closeTransaction.
		SurfaceControl.openTransaction();
		SurfaceControl newSurface = null;
		try {
			width = bitmap.getWidth();
			height = bitmap.getHeight();
			newSurface = new SurfaceControl(session, "RssTouchOverlay", width,
					height, PixelFormat.TRANSPARENT, 0);
			newSurface.setLayer(300000);
			newSurface.hide();
			surface.copyFrom(newSurface);
			Rect rect = new Rect(0, 0, width, height);
			Canvas surfaceCanvas = surface.lockCanvas(rect);
			surfaceCanvas.drawBitmap(bitmap, null, rect, null);
			surface.unlockCanvasAndPost(surfaceCanvas);
		} catch (Surface.OutOfResourcesException e) {
			Log.e("RSS", toString() + " exception " + e.toString());
		} catch (SurfaceControl.OutOfResourcesException e) {
			Log.e("RSS", toString() + " exception " + e.toString());
		} finally {
			// Closing in finally keeps the open and close calls paired even when creation or
			// drawing throws.
			SurfaceControl.closeTransaction();
		}
		control = newSurface;
	}

	public final void hide() {
		SurfaceControl.openTransaction();
		try {
			control.hide();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("RSS", toString() + " exception " + e.toString());
		} finally {
			SurfaceControl.closeTransaction();
		}
	}

	public final void moveTo(int x, int y) {
		SurfaceControl.openTransaction();
		try {
			// Integer halves round down, so an odd width of 41 shifts the surface left by 20, not
			// 20.5.
			control.setPosition(x - width / 2, y - height / 2);
			control.show();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("RSS", toString() + " exception " + e.toString());
		} finally {
			SurfaceControl.closeTransaction();
		}
	}
}
