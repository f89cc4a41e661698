// Stand-in for the device's cameras under Robolectric: Robolectric's camera shadow (the cameras a
// test adds with ShadowCamera.addCameraInfo) with a picture. While a camera previews into a
// SurfaceView, the view shows what the camera sees: a wall in the camera's own colour (blue for
// camera 0, orange for the others) with a white square in its middle that grows with the zoom.
// The camera reports a zoom range of 0..30.
package nativemedia;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowCameraPicture extends ShadowCamera {
	static final int MAX_ZOOM = 30;
	private static final Map<SurfaceHolder, ShadowCameraPicture> previews =
			new HashMap<SurfaceHolder, ShadowCameraPicture>();
	private int cameraId;

	@Implementation
	protected static Camera open(int cameraId) {
		Camera camera = ShadowCamera.open(cameraId);
		((ShadowCameraPicture) Shadow.extract(camera)).cameraId = cameraId;
		return camera;
	}

	@Implementation
	@Override
	protected Camera.Parameters getParameters() {
		Camera.Parameters parameters = super.getParameters();
		if (parameters.get("max-zoom") == null) {
			parameters.set("zoom-supported", "true");
			parameters.set("max-zoom", MAX_ZOOM);
		}
		return parameters;
	}

	@Implementation
	@Override
	protected void startPreview() {
		super.startPreview();
		synchronized (previews) {
			previews.put(getPreviewDisplay(), this);
		}
	}

	@Implementation
	@Override
	protected void stopPreview() {
		synchronized (previews) {
			if (previews.get(getPreviewDisplay()) == this)
				previews.remove(getPreviewDisplay());
		}
		super.stopPreview();
	}

	/** Paints the picture of the camera that previews into holder, if one does. */
	static void paintPreview(SurfaceHolder holder) {
		// Nothing here paints on its own: the picture changes only when this is called, as
		// ShadowSurfaceViewContent.dispatchDraw does, unlike a real camera, which keeps sending
		// frames to its preview surface.
		ShadowCameraPicture camera;
		synchronized (previews) {
			camera = previews.get(holder);
		}
		if (camera == null)
			return;
		Canvas canvas = holder.lockCanvas();
		if (canvas == null)
			return;
		canvas.drawColor(camera.cameraId == 0 ? Color.rgb(40, 80, 200) : Color.rgb(230, 130, 30));
		int side = Math.min(canvas.getWidth(), canvas.getHeight()) / 4
				* (MAX_ZOOM + camera.getParameters().getZoom()) / MAX_ZOOM;
		Paint white = new Paint();
		white.setColor(Color.WHITE);
		int x = canvas.getWidth() / 2, y = canvas.getHeight() / 2;
		canvas.drawRect(x - side / 2, y - side / 2, x + side / 2, y + side / 2, white);
		holder.unlockCanvasAndPost(canvas);
	}
}
