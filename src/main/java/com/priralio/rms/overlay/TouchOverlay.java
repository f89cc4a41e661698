/*
 * Draws the bitmap once onto a hidden system surface when constructed, then either shows it
 * centered on a given point or hides it again. Every surface change runs inside a global
 * open/close transaction. The close sits in a finally block so that each open is matched even when
 * an exception ends the step early.
 */
package com.priralio.rms.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceSession;
import android.view.WindowManager;

/**
 * 터치한 위치를 표시하는 오버레이 화면을 드로잉한다.
 */
public final class TouchOverlay {

    /**
     * The bitmap's dimensions replace these defaults, and moveTo uses them to center the image.
     */
    private int width = 100;
    private int height = 100;

    Surface surface;

    public TouchOverlay(Context context, Bitmap bitmap) {
        SurfaceSession session = new SurfaceSession();

        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

        Surface.openTransaction();

        try {
			width = bitmap.getWidth();
			height = bitmap.getHeight();

            surface = new Surface(session, 0,
					"RssTouchOverlay", -1, width, height,
                    PixelFormat.TRANSPARENT, Surface.FX_SURFACE_NORMAL);

            surface.setLayer(300000);
            // The surface starts hidden, so nothing appears until the first moveTo.
            surface.hide();

            Rect frame = new Rect(0, 0, width, height);
			Canvas canvas = surface.lockCanvas(frame);
			canvas.drawBitmap(bitmap, null, frame, null);
			surface.unlockCanvasAndPost(canvas);
        } catch (Surface.OutOfResourcesException e) {
			Log.e("RSS", toString() + " exception " + e.toString());
			return;
        } finally {
            Surface.closeTransaction();
        }
    }

    /**
     * 화면을 감춘다.
     */
    public void hide() {
        Surface.openTransaction();
		try {
            surface.hide();
        } catch (Exception e) {
			e.printStackTrace();
			Log.e("RSS", toString() + " exception " + e.toString());
			return;
        } finally {
            Surface.closeTransaction();
        }
	}

    /**
     * 터치한 위치임을 알리기 위해 화면을 표시한다.
     */
    public void moveTo(int x, int y) {
        Surface.openTransaction();
        try {
            // Offsets by half the size so the image's center lands on the point; for example, a
            // 100x100 image at (300,400) gets its top-left corner at (250,350).
            surface.setPosition(x - width / 2, y - height / 2);
            surface.show();
        } catch (Exception e) {
			e.printStackTrace();
			Log.e("RSS", toString() + " exception " + e.toString());
			return;
		} finally {
            Surface.closeTransaction();
        }
    }
}
