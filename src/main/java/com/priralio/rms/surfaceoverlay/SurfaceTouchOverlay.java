/*
 * Overlay built directly on Surface with the static Surface.openTransaction and closeTransaction
 * pair. The constructor creates a hidden surface of the bitmap's size at layer 300000 and draws
 * the bitmap into it once. moveTo places the bitmap's centre on the point and shows it, and hide
 * hides it again, each inside its own transaction closed in finally.
 */
package com.priralio.rms.surfaceoverlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceSession;

/** Shows a bitmap on its own high-layer surface, centred on a given point. */
public final class SurfaceTouchOverlay {
	private int width = 100;
	private int height = 100;
	/**
	 * Assigned only if creation succeeds in the constructor; hide and moveTo both act on it.
	 */
	Surface surface;

	public SurfaceTouchOverlay(Context context, Bitmap bitmap) {
		SurfaceSession session = new SurfaceSession();

		// Changes made between open and close are applied together when the transaction closes.
		Surface.openTransaction(); 
		try {
			width = bitmap.getWidth();
			height = bitmap.getHeight();
			surface = new Surface(session, "RssTouchOverlay", width, height,
					PixelFormat.TRANSPARENT, 0);
			surface.setLayer(300000);
			surface.hide();
			Rect rect = new Rect(0, 0, width, height);
			Canvas surfaceCanvas = surface.lockCanvas(rect);
			surfaceCanvas.drawBitmap(bitmap, null, rect, null);
			surface.unlockCanvasAndPost(surfaceCanvas);
		} catch (Surface.OutOfResourcesException e) {
			Log.e("RSS", toString() + " exception " + e.toString());
		} finally {
			// Closing in finally keeps the transaction pair balanced on the out-of-resources path.
			Surface.closeTransaction();
		}
	}

	public final void hide() {
		Surface.openTransaction();
		try {
			surface.hide();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("RSS", toString() + " exception " + e.toString());
		} finally {
			Surface.closeTransaction();
		}
	}

	public final void moveTo(int x, int y) {
		Surface.openTransaction();
		try {
			// Example: a 50x50 bitmap moved to (300, 300) gets its top-left corner at (275, 275).
			surface.setPosition(x - width / 2, y - height / 2);
			surface.show();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("RSS", toString() + " exception " + e.toString());
		} finally {
			Surface.closeTransaction();
		}
	}
}
