/*
 * Robolectric tests that drive a Phone harness through the floating overlay launcher: connect,
 * share the screen, have the peer accept, then tap the icon to open a palette and click its
 * buttons. shown() checks which mode the launcher is in and returns that mode's attached view,
 * while tap() and click() send input and then let the phone idle so that posted work runs before
 * any assertion. Most buttons close the palette again, which is why actions usually start with
 * tap(shown(ICON)). Helpers seed the package manager with launchable apps, read back the saved app
 * list and drag rows in list views. fromIcon lets other tests reuse the palette path on their own
 * Phone.
 */
package com.priralio.rms.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.widget.ListView;
import android.os.SystemClock;
import android.widget.Switch;
import android.widget.TextView;
import android.preference.PreferenceManager;
import nativemedia.ShadowJniContext;
import org.robolectric.RuntimeEnvironment;

import com.priralio.rms.RmsService;
import com.priralio.rms.RmsSettings;
import com.priralio.rms.SessionEvent;
import com.priralio.rms.UiStatus;

import java.io.File;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import android.view.MotionEvent;
import android.view.View;

import com.priralio.rms.Phone;
import com.priralio.rms.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The overlay launcher on a phone in a session. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {
	/**
	 * A fresh Phone for each test, made in start() and stopped in stop(); fromIcon sets it by hand
	 * on a throwaway instance.
	 */
	Phone phone;

	@Before
	public void start() throws Exception {
		phone = new Phone();
	}

	@After
	public void stop() {
		phone.stop();
	}

	/**
	 * Fails unless the launcher is in this exact mode and that mode's view is both displayed and
	 * attached to a window, so it doubles as the check of which screen is up.
	 */
	RmsChildView shown(RmsMode mode) {
		RmsMainView launcher = phone.service().launcher;
		assertEquals(mode, launcher.getMode());
		RmsChildView view = (RmsChildView) launcher.views.get(mode);
		assertTrue(mode + " shown", view != null && view.isDisplayed() && view.isAddedToWindow());
		return view;
	}

	void tap(View view) {
		// Down and up 50 ms apart at (10,10) make a short press, well under the long-press
		// timeout, so the view sees a click rather than the start of a drag.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		// Runs the work the up event posts, such as the mode change a click triggers.
		phone.idle();
	}

	@Test
	public void iconOpensHomePaletteWhoseButtonsAct() throws Exception {
		phone.connect();
		phone.click(R.id.share_my_screen);
		phone.peerSays("VIDEORX ACCEPT");
		RmsChildView icon = shown(RmsMode.ICON);
		Phone.picture(icon, "icon");
		// a long press starts the drag (x kept left of the centre); the place is kept
		int x = Math.min(icon.getWindowParams().x, ((RmsIconView) icon).iconCenter.x), y = icon.getWindowParams().y;
		// The down is stamped a second back, so the move and up, stamped at t + 1000, come a full
		// second after it, long enough to count as a long press.
		long t = SystemClock.uptimeMillis() - 1000;
		icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		phone.idle();
		icon.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 40, 50, 0));
		icon.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 40, 50, 0));
		phone.idle();
		// The new place is written to the default preferences as well as to the window, so the
		// icon keeps it.
		assertEquals(x + 30, PreferenceManager.getDefaultSharedPreferences(phone.app).getInt("iconpos_x", 0));
		assertEquals(y + 40, PreferenceManager.getDefaultSharedPreferences(phone.app).getInt("iconpos_y", 0));
		assertEquals(x + 30, icon.getWindowParams().x);
		tap(icon);
		// the relay's next keep-alive answer leaves the palette open
		long answers = keepAliveAnswers();
		// The count is read before waiting, so the wait ends only after a keep-alive answer that
		// arrives while the palette is open.
		phone.waitFor(() -> keepAliveAnswers() > answers);
		Thread.sleep(200);
		phone.idle();
		Phone.picture(shown(RmsMode.HOME), "home");
		// the host's eight buttons take the MAX8 slots in order, Disconnect first and Input last
		assertSlot(R.id.btnDisconnect, 0);
		assertSlot(R.id.btnInput_ReqStop, 7);

		// The first click pauses with the launcher reason; the second, after reopening the palette
		// from the icon, must clear that same reason.
		click(R.id.btnPauseResume);
		assertTrue(phone.service().isPausedBy(RmsService.PAUSE_REASON_LAUNCHER));
		assertEquals(UiStatus.PAUSE, phone.service().getCurrentUiStatus());
		tap(shown(RmsMode.ICON));
		click(R.id.btnPauseResume);
		assertFalse(phone.service().isPausedBy(RmsService.PAUSE_REASON_LAUNCHER));

		tap(shown(RmsMode.ICON));
		// The wait expects exactly one non-empty file, so the folder must hold no earlier capture
		// when the test starts.
		File dir = new File(Environment.getExternalStorageDirectory(), "RMS");
		click(R.id.btnCapture);
		phone.waitFor(() -> dir.list() != null && dir.list().length == 1 && dir.listFiles()[0].length() > 0);

		tap(shown(RmsMode.ICON));
		click(R.id.btnSetting);
		// The settings button only starts an activity, so the started intent's class is the whole
		// check.
		assertEquals(RmsSettings.class.getName(), phone.nextActivity().getComponent().getClassName());

		tap(shown(RmsMode.ICON));
		click(R.id.btnVolume);
		// The volume activity is actually launched here, because the dialog it shows is what holds
		// the speaker switch.
		Activity volume = phone.startNextActivity();
		Dialog dialog = ShadowDialog.getLatestDialog();
		Phone.picture(dialog.getWindow().getDecorView(), "volume");
		Switch speaker = dialog.findViewById(R.id.switch_speakerphone);
		speaker.performClick();
		// Toggling the switch must reach the system audio manager, not just the switch's own
		// state.
		assertTrue(((AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

		// No tap first: the palette is still open after the volume button.
		click(R.id.btnMyApp);
		Phone.picture(shown(RmsMode.MYAPP), "myapp");
		click(R.id.btnBack);
		click(R.id.btnDisconnect);
		// The -1 default makes a missing "type" extra fail the comparison instead of matching by
		// chance.
		assertEquals(SessionEvent.DISCONNECT.ordinal(), phone.nextActivity().getIntExtra("type", -1));
	}

	/** Easy menu (theme 1): host portrait and landscape, then the viewer's layout from the console's test panel. */
	@Test
	public void easymodeMenuButtonsAct() throws Exception {
		ShadowJniContext.setAudioHookAvailable(true);
		// Committed before connecting so the launcher reads theme 1 and opens the easy menu, not
		// the home palette, when the icon is tapped.
		PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putInt("theme_type", 1).commit();
		ComponentName alpha = addApps("Alpha")[0];
		// the menu draws app icons as bitmaps
		android.graphics.Bitmap green = android.graphics.Bitmap.createBitmap(48, 48, android.graphics.Bitmap.Config.ARGB_8888);
		// A solid colour so the icon shows clearly in the picture.
		green.eraseColor(0xFF43A047);
		shadowOf(phone.app.getPackageManager()).addActivityIcon(alpha, new android.graphics.drawable.BitmapDrawable(green));
		AppEntry entry = new AppEntry();
		entry.label = "Alpha";
		entry.packageName = alpha.getPackageName();
		entry.className = alpha.getClassName();
		// The list is written as a serialized ArrayList in myapp.bin, the same file saved() reads
		// through loadMyApps; closing the stream before connecting means the launcher reads the
		// full list, so the menu's first button launches Alpha.
		try (ObjectOutputStream out = new ObjectOutputStream(phone.app.openFileOutput("myapp.bin", 0))) {
			out.writeObject(new ArrayList<>(Arrays.asList(new SerializableAppEntry(entry))));
		}
		phone.connect();
		phone.click(R.id.share_my_screen);
		phone.peerSays("VIDEORX ACCEPT");
		tap(shown(RmsMode.ICON));
		RmsChildView easy = shown(RmsMode.EASYMODE);
		Phone.picture(easy, "easymode");
		assertEquals("Screen share menu", ((TextView) easy.findViewById(R.id.tvEasymodeTitle)).getText().toString());
		click(R.id.btn_em_1);
		assertEquals(alpha, phone.nextActivity().getComponent());
		tap(shown(RmsMode.ICON));
		click(R.id.em_btn_pause);
		assertTrue(phone.service().isPausedBy(RmsService.PAUSE_REASON_LAUNCHER));
		tap(shown(RmsMode.ICON));
		click(R.id.em_btn_pause);
		assertFalse(phone.service().isPausedBy(RmsService.PAUSE_REASON_LAUNCHER));
		tap(shown(RmsMode.ICON));
		click(R.id.em_btn_volume);
		assertEquals(SessionEvent.VOLUME.ordinal(), phone.nextActivity().getIntExtra("type", -1));
		click(R.id.em_btn_setting);
		assertEquals(RmsSettings.class.getName(), phone.nextActivity().getComponent().getClassName());

		tap(shown(RmsMode.ICON));
		// The overlay view is told of the new configuration by hand, after which the landscape
		// host layout must be visible.
		RuntimeEnvironment.setQualifiers("+land");
		easy.dispatchConfigurationChanged(phone.app.getResources().getConfiguration());
		assertEquals(View.VISIBLE, easy.findViewById(R.id.em_layout_server_land).getVisibility());
		// The width and height are swapped relative to the portrait client picture below, since
		// the overlay window keeps its size.
		picture(easy, 470, 320, "easymode_land");
		click(R.id.em_btn_close);
		shown(RmsMode.ICON);
		// Restores portrait so the client layout that follows is laid out upright.
		RuntimeEnvironment.setQualifiers("+port");

		// The console's test panel brings up the viewer's easy menu without a real viewer session.
		phone.click(R.id.start_testUI);
		phone.click(R.id.test_easymode_client);
		picture(shown(RmsMode.EASYMODE), 320, 470, "easymode_client");
		// The same button first asks for the input channel, connected once the peer accepts, and
		// then drops it.
		click(R.id.btn_em_inputreq_client);
		phone.peerSays("INPUTRX ACCEPT");
		assertTrue(phone.service().isInputChannelConnected());
		click(R.id.btn_em_inputreq_client);
		assertFalse(phone.service().isInputChannelConnected());
		// the viewer's palette flips fit/fill
		phone.click(R.id.test_home);
		assertSlot(R.id.btnAspect, 5);
		// The aspect button flips this flag, so whichever value it starts with, the opposite is
		// expected afterwards.
		boolean fit = phone.service().getDestinationRatio();
		click(R.id.btnAspect);
		assertEquals(!fit, phone.service().getDestinationRatio());
		phone.click(R.id.test_easymode_client);
		click(R.id.em_btn_exit);
		assertEquals(SessionEvent.DISCONNECT.ordinal(), phone.nextActivity().getIntExtra("type", -1));
		click(R.id.btn_em_sketch_client);
		phone.peerSays("SKETCH ACCEPT");
		assertTrue(phone.sketch().isSketchVisible());
	}

	@Test
	public void myAppsAreAddedReorderedRemovedAndSavedInMyappBin() throws Exception {
		addApps("Alpha", "Beta", "Gamma");
		// setup() runs create, start and resume, so the lists are filled before they are clicked.
		MyApplication apps = Robolectric.buildActivity(MyApplication.class).setup().get();
		phone.idle();
		// The first row of the main list leads to the add list that the loop then fills.
		apps.mainListView.performItemClick(null, 0, 0);
		for (String label : new String[] { "Alpha", "Beta", "Gamma" }) {
			// Rows are found by label, because the order in which the package manager lists apps
			// is not fixed here.
			int row = rowOf(apps.addListView, label);
			apps.addListView.performItemClick(apps.addListView.getChildAt(row), row, row);
		}
		phone.idle();
		Phone.picture(apps.getWindow().getDecorView(), "myapps_add");
		// Applying saves the picks in the order they were clicked, giving [Alpha, Beta, Gamma].
		shadowOf(apps).clickMenuItem(R.id.apply_add);
		assertEquals("[Alpha, Beta, Gamma]", saved());

		shadowOf(apps).clickMenuItem(R.id.listedit);
		phone.idle();
		Phone.picture(apps.getWindow().getDecorView(), "myapps_edit");
		// The drag grabs row 3's handle and lets go over row 0, while the remove button is pressed
		// and released on row 3 itself, so it stays a plain click.
		touch(apps.editListView, R.id.dragndrop, 3, 0);
		touch(apps.editListView, R.id.remove, 3, 3);
		shadowOf(apps).clickMenuItem(R.id.apply_edit);
		assertEquals("[Gamma, Alpha]", saved());

		shadowOf(apps).clickMenuItem(R.id.listedit);
		phone.idle();
		// In edit mode a click on row 0 followed by apply is expected to leave an empty saved
		// list.
		apps.editListView.performItemClick(null, 0, 0);
		shadowOf(apps).clickMenuItem(R.id.apply_edit);
		assertEquals("[]", saved());
	}

	/** The overlay window keeps its size when the display turns; lays the view out at the new one. */
	static void picture(View view, int width, int height, String name) throws Exception {
		// Exact measure specs force the given size whatever the window is, so the picture shows
		// the layout at the turned size.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		Phone.picture(view, name);
	}

	ComponentName[] addApps(String... labels) throws Exception {
		ComponentName[] apps = new ComponentName[labels.length];
		for (int i = 0; i < labels.length; i++) {
			// Each label gives a package "app.<label>" and a class "app.<label>.Main", for example
			// app.Alpha and app.Alpha.Main.
			ComponentName app = apps[i] = new ComponentName("app." + labels[i], "app." + labels[i] + ".Main");
			shadowOf(phone.app.getPackageManager()).addActivityIfNotPresent(app).nonLocalizedLabel = labels[i];
			// The MAIN and LAUNCHER filter makes the app show up as launchable, which is how the
			// list screens find it.
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			shadowOf(phone.app.getPackageManager()).addIntentFilterForActivity(app, filter);
		}
		return apps;
	}

	String saved() {
		List<String> labels = new ArrayList<>();
		// Reads the saved file, not the screen, so the order is the one kept on disk; an empty
		// list gives "[]".
		for (Object entry : MyApplication.loadMyApps(phone.app)) {
			labels.add(((AppEntry) entry).label);
		}
		return labels.toString();
	}

	static int rowOf(ListView list, String label) {
		for (int i = 0; i < list.getCount(); i++) {
			if (label.equals(((AppEntry) list.getItemAtPosition(i)).label)) {
				return i;
			}
		}
		// A label that is not found fails the test with the label as the message.
		throw new AssertionError(label);
	}

	/** Presses the button of one row and lets go over another row (a drag drops below it); raw coordinates are on the screen. */
	void touch(ListView list, int button, int fromRow, int toRow) {
		// getChildAt counts only rows that have views, so both rows must be laid out.
		View from = list.getChildAt(fromRow), to = list.getChildAt(toRow);
		View b = from.findViewById(button);
		int[] screen = new int[2];
		list.getLocationOnScreen(screen);
		// x is the button's centre in screen coordinates; each y is a row's top plus 5, also in
		// screen coordinates.
		float x = screen[0] + b.getLeft() + b.getWidth() / 2f;
		long t = SystemClock.uptimeMillis();
		int[][] steps = { { MotionEvent.ACTION_DOWN, from.getTop() }, { MotionEvent.ACTION_MOVE, to.getTop() },
				{ MotionEvent.ACTION_UP, to.getTop() } };
		for (int[] step : steps) {
			MotionEvent event = MotionEvent.obtain(t, t, step[0], x, screen[1] + step[1] + 5, 0);
			// Shifting back by the list's screen origin makes getX and getY local to the list,
			// while the raw values stay on the screen.
			event.offsetLocation(-screen[0], -screen[1]);
			list.dispatchTouchEvent(event);
			phone.idle();
		}
	}

	void assertSlot(int button, int slot) {
		// Compares the button's margins in whichever mode is shown with the MAX8 position for that
		// slot.
		android.widget.FrameLayout.LayoutParams at = (android.widget.FrameLayout.LayoutParams)
				shown(phone.service().launcher.getMode()).findViewById(button).getLayoutParams();
		assertEquals(LayoutPositions.getInstance().getPosition(PositionType.MAX8, slot),
				new android.graphics.Point(at.leftMargin, at.topMargin));
	}

	static long keepAliveAnswers() {
		// Counts every RMS-tagged log line that contains a keepAlive "res" entry since the test
		// started, so callers compare counts rather than read a single value.
		return ShadowLog.getLogsForTag("RMS").stream().filter(l -> l.msg.contains("[\"keepAlive\",\"res\"")).count();
	}

	void click(int id) {
		// Clicks inside the view of the launcher's current mode, and fails first if that view is
		// not shown.
		RmsChildView view = shown(phone.service().launcher.getMode());
		view.findViewById(id).performClick();
		phone.idle();
	}

	/** Taps the floating icon and then a button of the palette it opens. */
	public static void fromIcon(Phone phone, int button) {
		// No @Before runs on this instance, so the caller's phone is set directly, and that caller
		// remains responsible for stopping it.
		LauncherTest test = new LauncherTest();
		test.phone = phone;
		test.tap(test.shown(RmsMode.ICON));
		test.click(button);
	}
}
