// Stand-in for the device's display of a SurfaceView under Robolectric, whose own holder draws
// nowhere: the holder's canvas is a bitmap of the view's size, and the view shows that bitmap
// when its window is drawn, so a screen capture or a test's picture of the window holds what was
// drawn on the surface (the viewer's frames, a camera preview). A camera previewing into the view
// paints its picture first (ShadowCameraPicture).
package nativemedia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowSurfaceViewContent extends ShadowSurfaceView {
	@RealObject
	SurfaceView view;
	private final ContentHolder holder = new ContentHolder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Implementation
	protected void dispatchDraw(Canvas canvas) {
		ShadowCameraPicture.paintPreview(holder);
		synchronized (holder) {
			if (holder.content != null)
				canvas.drawBitmap(holder.content, 0, 0, null);
		}
	}

	final class ContentHolder implements SurfaceHolder {
		Bitmap content;
		private final List<Callback> callbacks = new ArrayList<Callback>();

		@Override
		public Canvas lockCanvas() {
			return lockCanvas(null);
		}

		/** The canvas of the view's current size; null while the view has no size. */
		@Override
		public synchronized Canvas lockCanvas(Rect dirty) {
			int width = view.getWidth(), height = view.getHeight();
			if (width <= 0 || height <= 0)
				return null;
			if (content == null || content.getWidth() != width || content.getHeight() != height)
				content = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			return new Canvas(content);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			view.postInvalidate();
		}

		@Override
		public void addCallback(Callback callback) {
			// Callbacks are only kept: none is ever called, unlike SurfaceView's holder, which
			// calls surfaceCreated, surfaceChanged and surfaceDestroyed as its surface comes and
			// goes.
			callbacks.add(callback);
		}

		@Override
		public void removeCallback(Callback callback) {
			callbacks.remove(callback);
		}

		@Override
		public boolean isCreating() {
			return false;
		}

		@Override
		public void setType(int type) {
		}

		@Override
		public void setFixedSize(int width, int height) {
		}

		@Override
		public void setSizeFromLayout() {
		}

		@Override
		public void setFormat(int format) {
		}

		@Override
		public void setKeepScreenOn(boolean screenOn) {
		}

		@Override
		public Surface getSurface() {
			// Always null, unlike SurfaceView's holder, which returns its Surface object even
			// while that surface is not valid.
			return null;
		}

		@Override
		public Rect getSurfaceFrame() {
			return new Rect(0, 0, view.getWidth(), view.getHeight());
		}
	}
}
