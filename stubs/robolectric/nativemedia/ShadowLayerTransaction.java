// Stand-in for the device's compositor under Robolectric, which places no layers: a layer stands
// where the last applied transaction put it and shows as that transaction left it, so a test can
// see where an overlay such as the touch marker is. A Surface copied from a layer gets a buffer of
// the layer's size to draw into (LayerSurface), in NATIVE graphics as on a device.
package nativemedia;

import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceControl;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.shadows.ShadowSurface;

@Implements(SurfaceControl.Transaction.class)
public class ShadowLayerTransaction {
	private static final Map<SurfaceControl, Layer> layers = new WeakHashMap<SurfaceControl, Layer>();
	private final Map<SurfaceControl, Layer> pending = new HashMap<SurfaceControl, Layer>();
	@RealObject
	SurfaceControl.Transaction transaction;

	/** Where a layer stands and whether it shows. */
	public static final class Layer {
		public float x, y;
		public boolean shown;
	}

	/** The layer as the applied transactions left it; null before any. */
	public static synchronized Layer getLayer(SurfaceControl control) {
		return layers.get(control);
	}

	private Layer pending(SurfaceControl control) {
		Layer layer = pending.get(control);
		if (layer == null) {
			layer = new Layer();
			Layer applied = getLayer(control);
			if (applied != null) {
				layer.x = applied.x;
				layer.y = applied.y;
				layer.shown = applied.shown;
			}
			pending.put(control, layer);
		}
		return layer;
	}

	@Implementation
	protected SurfaceControl.Transaction setPosition(SurfaceControl control, float x, float y) {
		pending(control).x = x;
		pending(control).y = y;
		return transaction;
	}

	@Implementation
	protected SurfaceControl.Transaction show(SurfaceControl control) {
		pending(control).shown = true;
		return transaction;
	}

	@Implementation
	protected SurfaceControl.Transaction hide(SurfaceControl control) {
		pending(control).shown = false;
		return transaction;
	}

	@Implementation
	protected void apply() {
		// Unlike the platform's apply, which hands the changes to the compositor, this only
		// records them for getLayer to read.
		synchronized (ShadowLayerTransaction.class) {
			layers.putAll(pending);
		}
		pending.clear();
	}

	/** NATIVE graphics' Surface, whose copy of a layer is backed by a buffer the layer keeps. */
	@Implements(value = Surface.class, minSdk = 26, shadowPicker = LayerSurface.Picker.class, isInAndroidSdk = false,
			callNativeMethodsByDefault = true)
	public static class LayerSurface extends ShadowNativeSurface {
		private static final Map<SurfaceControl, ImageReader> buffers = new WeakHashMap<SurfaceControl, ImageReader>();
		@RealObject
		Surface surface;

		public static final class Picker extends GraphicsShadowPicker<Object> {
			public Picker() {
				super(ShadowSurface.class, LayerSurface.class);
			}
		}

		@Implementation
		@Override
		protected void copyFrom(SurfaceControl control) {
			if (control == null || !control.isValid() || control.getWidth() <= 0 || control.getHeight() <= 0) {
				super.copyFrom(control);
				return;
			}
			// The platform's copy draws into the layer's own buffers; here it gets a new one-image
			// RGBA_8888 reader, replacing this layer's earlier one, that nothing here reads.
			ImageReader buffer = ImageReader.newInstance(control.getWidth(), control.getHeight(), PixelFormat.RGBA_8888, 1);
			synchronized (buffers) {
				buffers.put(control, buffer);
			}
			surface.transferFrom(buffer.getSurface());
		}
	}
}
