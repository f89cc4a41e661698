/*
 * Draws a bitmap once into a new SurfaceControl surface at layer 300000 and keeps it hidden until
 * moveTo places the bitmap's centre on the given point and shows it, while hide hides it again.
 * The bitmap's width and height, read in the constructor, are kept for moveTo's centring. Each
 * operation queues its changes on its own SurfaceControl.Transaction and applies it in a finally
 * block, so the queued changes are sent even when a step throws.
 */
package com.priralio.rms.compatoverlay;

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
public final class CompatTouchOverlay {
	/**
	 * Defaults that the constructor replaces with the bitmap's size; moveTo subtracts half of each
	 * to centre the surface.
	 */
	private int width = 100;
	private int height = 100;
	private final Surface surface = new Surface();
	private final SurfaceControl  control;

	public CompatTouchOverlay(Context context, Bitmap bitmap) {
		SurfaceSession session = new SurfaceSession();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay();

		SurfaceControl.Transaction t = new SurfaceControl.Transaction(); 
		SurfaceControl newSurface = null;
		try {
			width = bitmap.getWidth();
			height = bitmap.getHeight();
			newSurface = new SurfaceControl.Builder(session).setName("RssTouchOverlay")
					.setBufferSize(width, height).setFormat(PixelFormat.TRANSPARENT).setFlags(0).build();
			// A higher layer value is composited above lower ones, so 300000 keeps this surface
			// over surfaces with smaller layers.
			t.setLayer(newSurface, 300000);
			// Starts hidden, so nothing appears until the first moveTo.
			t.hide(newSurface);
			// Binds the drawing Surface to the new control, so that lockCanvas draws into this
			// control's buffer.
			surface.copyFrom(newSurface);
			Rect rect = new Rect(0, 0, width, height);
			Canvas surfaceCanvas = surface.lockCanvas(rect);
			surfaceCanvas.drawBitmap(bitmap, null, rect, null);
			surface.unlockCanvasAndPost(surfaceCanvas);
		} catch (Surface.OutOfResourcesException e) {
			Log.e("RSS", toString() + " exception " + e.toString());
		} finally {
			// Sends the layer and hide changes to the compositor; applying in finally also covers
			// the out-of-resources path.
			t.apply();
		}
		control = newSurface;
	}

	public final void hide() {
		SurfaceControl.Transaction t = new SurfaceControl.Transaction();
		try {
			t.hide(control);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("RSS", toString() + " exception " + e.toString());
		} finally {
			t.apply();
		}
	}
	
	public final void moveTo(int x, int y) {
		SurfaceControl.Transaction t = new SurfaceControl.Transaction();
		try {
			// Centres on the point, for example a 40x60 bitmap moved to (100, 200) gets its
			// top-left corner at (80, 170).
			t.setPosition(control, x - width / 2, y - height / 2);
			t.show(control);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("RSS", toString() + " exception " + e.toString());
		} finally {
			t.apply();
		}
	}
}
