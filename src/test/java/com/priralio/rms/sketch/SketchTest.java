/*
 * Tests the sketch overlay in a session: the palette's sketch button plus the peer's accept shows
 * a SketchLayout, whose tools, pen sliders and pad are then driven by touches. Drawing is checked
 * by rendering the pad to a bitmap before and after a stroke, for both the phone's own strokes and
 * the peer's. Two further tests check PenSettings index rules and the CoordinateConverter round
 * trip on their own. The static screen size and orientation these set are shared state and stay as
 * the last test left them.
 */
package com.priralio.rms.sketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.priralio.rms.DeviceProfile;
import com.priralio.rms.Phone;
import com.priralio.rms.R;
import com.priralio.rms.ScreenRotation;
import com.priralio.rms.launcher.LauncherTest;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** Sketching in a session, from the palette's sketch button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SketchTest {
	Phone phone;

	@Before
	public void start() throws Exception {
		phone = new Phone();
	}

	@After
	public void stop() {
		phone.stop();
	}

	@Test
	public void toolsDrawSaveShrinkAndPeerStrokesAreDrawn() throws Exception {
		phone.connect();
		// Opens the palette from the icon and presses sketch; the peer's accept then shows the
		// layout.
		LauncherTest.fromIcon(phone, R.id.btnSketch);
		phone.peerSays("SKETCH ACCEPT");
		SketchLayout layout = phone.sketch().layout;
		assertTrue(layout.isShown());
		Phone.picture(layout, "sketch");
		// no shared screen behind a sketch-only session: the pale pad shows
		assertEquals(View.VISIBLE, layout.findViewById(R.id.sketch_defBg).getVisibility());

		layout.findViewById(R.id.btnTool).performClick();
		phone.idle();
		assertEquals(View.VISIBLE, layout.findViewById(R.id.penPopup).getVisibility());
		Phone.picture(layout, "sketch_pen");
		// Kept so that, after the sliders are dragged, a change in width and alpha can be
		// asserted.
		int width = layout.sketchView.getBrush().getWidth(), alpha = layout.sketchView.getBrush().getAlpha();
		// Pen is clicked last, so the brush handed over on the first stroke is expected to be
		// PenType.values()[0].
		for (int id : new int[] { R.id.btnBrush, R.id.btnMarker, R.id.btnAirbrush, R.id.btnPen }) {
			layout.findViewById(id).performClick();
		}
		// drag() presses near the right end of each bar, moving it close to its maximum and so
		// away from the default.
		drag(layout.findViewById(R.id.penWidth));
		drag(layout.findViewById(R.id.penTransparency));

		// a touch on the pad closes the panel and hands the pen over, then draws with it
		Bitmap before = pixels(layout.sketchView);
		// The stroke runs diagonally from (60,100) to (140,180).
		stroke(layout.sketchView, 60, 100);
		assertTrue("own stroke drawn", !pixels(layout.sketchView).sameAs(before));
		PenSettings brush = layout.sketchView.getBrush();
		assertEquals(View.GONE, layout.findViewById(R.id.penPopup).getVisibility());
		assertEquals(PenType.values()[0], brush.getType());
		assertNotEquals(width, brush.getWidth());
		assertNotEquals(alpha, brush.getAlpha());
		before = pixels(layout.sketchView);
		// The peer's point is given as fractions of the screen, 0.5 across and 0.6 down.
		phone.peerDraws(0.5f, 0.6f);
		assertTrue("peer stroke drawn", !pixels(layout.sketchView).sameAs(before));

		layout.findViewById(R.id.btnEraser).performClick();
		assertTrue(brush.isFilled());
		layout.findViewById(R.id.btnEraser).performClick();
		phone.idle();
		Phone.picture(layout, "sketch_eraser");
		layout.findViewById(R.id.btnClearScreen).performClick();
		phone.idle();
		layout.findViewById(R.id.btnDefBg).performClick();
		assertEquals(View.INVISIBLE, layout.findViewById(R.id.sketch_defBg).getVisibility());

		File dir = new File(Environment.getExternalStorageDirectory(), "RMS");
		layout.findViewById(R.id.btnCapture).performClick();
		phone.waitFor(() -> layout.toastView.getVisibility() == View.VISIBLE);
		// The first file in the folder is the capture, named sketch_ followed by anything and
		// .jpg.
		assertTrue(dir.list()[0].matches("sketch_.*\\.jpg"));

		// Shrinking switches the sketch to icon mode and hides the layout.
		phone.service().shrinkSketch(true);
		phone.idle();
		assertTrue(phone.sketch().isIconMode() && !layout.isShown());
	}

	/** A width is read from its pen type's row; indices outside a table keep the old value; copyFrom tells whether anything changed. */
	@Test
	public void penSettingsRules() {
		PenSettings pen = new PenSettings();
		int penWidth = pen.getWidth();
		pen.setType(PenType.AIRBRUSH.ordinal());
		// The airbrush's row in the width table gives a wider width than the fresh pen's default.
		assertTrue(pen.getWidth() > penWidth);
		// One past the last type is out of range, so pen stays an airbrush; the four setters below
		// are also out of their tables and change nothing.
		pen.setType(PenType.values().length);
		pen.setWidthIndex(6);
		pen.setAlphaIndex(-1);
		pen.setColorIndex(PenSettings.COLORS.length);
		pen.setEraserIndex(6);
		PenSettings airbrush = new PenSettings();
		airbrush.setType(PenType.AIRBRUSH.ordinal());
		// pen now holds the same values as a fresh airbrush, so copying it changes nothing and
		// returns false.
		assertFalse(airbrush.copyFrom(pen));
		// a client's colour comes from the order table; past it, the first colour
		airbrush.setColorIndex(PenSettings.lookupOrder(3));
		// The colour differs now, so the copy reports a change; order slot 3 is expected to map to
		// COLORS[17].
		assertTrue(pen.copyFrom(airbrush));
		assertEquals(PenSettings.COLORS[17], pen.getColor());
		assertEquals(0, PenSettings.lookupOrder(11));
	}

	/** A touch goes out in 0..1 of the sender's screen, turned by the rotation, and comes back in pixels of the receiver's screen; on a landscape host too. */
	@Test
	public void coordinatesRoundTripAndScaleToTheReceiversScreen() {
		// The screen size and the orientation set below are static, and they stay set after this
		// test.
		CoordinateConverter.setScreenSize(320, 470);
		for (ScreenRotation profile : new ScreenRotation[] { ScreenRotation.LANDPORT, ScreenRotation.PORTPORT }) {
			ReflectionHelpers.setStaticField(DeviceProfile.class, "orientation", profile);
			for (int rotation = 0; rotation < 4; rotation++) {
				MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 80, 94, 0);
				CoordinateConverter.convertToSend(touch, rotation);
				assertTrue(touch.getX() >= 0 && touch.getX() <= 1 && touch.getY() >= 0 && touch.getY() <= 1);
				CoordinateConverter.convertToRecv(touch, rotation);
				// Every profile and all four rotations must return the original point within 0.01
				// px.
				assertEquals(profile + " " + rotation, 80, touch.getX(), 0.01);
				assertEquals(94, touch.getY(), 0.01);
			}
		}
		MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 80, 94, 0);
		CoordinateConverter.convertToSend(touch, 0);
		CoordinateConverter.setScreenSize(720, 1280);
		CoordinateConverter.convertToRecv(touch, 0);
		// Worked example: 80 / 320 = 0.25 is sent, and 0.25 × 720 = 180; 94 / 470 = 0.2 is sent,
		// and 0.2 × 1280 = 256.
		assertEquals(180, touch.getX(), 0.01);
		assertEquals(256, touch.getY(), 0.01);
	}

	void drag(SeekBar bar) {
		long t = SystemClock.uptimeMillis();
		float y = bar.getHeight() / 2f;
		// Down and up 5 px from the right end at mid-height set the bar close to its maximum.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() - 5, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, bar.getWidth() - 5, y, 0));
	}

	void stroke(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down, then a move by 40 and an up by 80 on both axes, 20 ms apart, draw a diagonal line.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + 40, y + 40, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + 80, y + 80, 0));
		phone.idle();
	}

	static Bitmap pixels(View view) {
		// The view must already be laid out, since a bitmap of zero width or height cannot be
		// created.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
