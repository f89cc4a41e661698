// Stand-in for the device's native media library: the VideoTxChannel natives under Robolectric.
// The screen capture draws the window of the resumed activity into a bitmap of the encoder's
// size; it runs on the main looper, so frames flow while a test lets that looper run, and a
// capture that hasn't run within a second returns -1 (the encoder thread retries). A SurfaceView
// shows its content (ShadowSurfaceViewContent), a camera preview too. The encoder is FrameCodec; each frame
// goes into the channel's getFreeBuffer / addUsedBuffer, as the device library hands on its
// output. The capture layer limit is only recorded: the drawing holds no overlay.
package nativemedia;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import com.priralio.rms.VideoTxChannel;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VideoTxChannel.class)
public class ShadowVideoTxChannel {
	@RealObject
	VideoTxChannel channel;
	private boolean open;
	private int width;
	private int height;
	int maxCaptureLayer;
	private volatile Bitmap captured;

	@Implementation
	protected boolean openEncoder(boolean async, int codec, int width, int height, int bitRate,
			int iFrameInterval, int frameRate, int profile) {
		this.width = width;
		this.height = height;
		open = width > 0 && height > 0;
		return open;
	}

	@Implementation
	protected void setMaxCaptureLayer(int layer) {
		maxCaptureLayer = layer;
	}

	/** 0 once a frame is captured and handed on, -1 when there is nothing to capture yet. */
	@Implementation
	protected int captureScreen(boolean bufferChanged) {
		if (!open)
			return -2;
		final Bitmap[] frame = new Bitmap[1];
		final CountDownLatch done = new CountDownLatch(1);
		Runnable capture = new Runnable() {
			@Override
			public void run() {
				frame[0] = drawResumedWindow();
				done.countDown();
			}
		};
		Handler main = new Handler(Looper.getMainLooper());
		main.post(capture);
		try {
			if (!done.await(1, TimeUnit.SECONDS)) {
				main.removeCallbacks(capture);
				return -1;
			}
		} catch (InterruptedException ex) {
			// Kept for the encoder thread, which ends on its next sleep.
			Thread.currentThread().interrupt();
			return -1;
		}
		if (frame[0] == null)
			return -1;
		captured = frame[0];
		ByteBuffer buffer = channel.getFreeBuffer();
		if (buffer == null)
			return -1;
		channel.addUsedBuffer(buffer, FrameCodec.encode(frame[0], buffer));
		return 0;
	}

	/** The last captured picture's pixels, written from offset on; -1 before the first capture. */
	@Implementation
	protected int getCapturedScreenData(ByteBuffer buffer, int offset, int length) {
		Bitmap picture = captured;
		if (picture == null)
			return -1;
		ByteBuffer pixels = ByteBuffer.allocate(picture.getByteCount());
		picture.copyPixelsToBuffer(pixels);
		int size = Math.min(length, pixels.capacity());
		ByteBuffer target = buffer.duplicate();
		target.clear();
		target.position(offset);
		target.put(pixels.array(), 0, size);
		return size;
	}

	@Implementation
	protected void closeCodec(boolean async) {
		open = false;
	}

	private Bitmap drawResumedWindow() {
		List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
		for (int i = roots.size() - 1; i >= 0; i--) {
			View root = roots.get(i);
			if (!(root.getLayoutParams() instanceof WindowManager.LayoutParams)
					|| ((WindowManager.LayoutParams) root.getLayoutParams()).type
						!= WindowManager.LayoutParams.TYPE_BASE_APPLICATION)
				continue;
			Activity activity = activityOf(root.findViewById(android.R.id.content));
			if (activity == null || !activity.isResumed()
					|| root.getWidth() <= 0 || root.getHeight() <= 0)
				continue;
			Bitmap window = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
					Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(window));
			return Bitmap.createScaledBitmap(window, width, height, true);
		}
		return null;
	}

	private static Activity activityOf(View view) {
		Context context = view == null ? null : view.getContext();
		while (context instanceof ContextWrapper && !(context instanceof Activity))
			context = ((ContextWrapper) context).getBaseContext();
		return (Activity) context;
	}
}
