/*
 * Starts the app's screens in Robolectric as a user would and checks what they show and do. Each
 * test gets a new Phone, created before it and stopped after it. Tests set preferences through the
 * settings list, press buttons on the console and play peer messages through peerSays. They then
 * check the service's state, stored preferences, queued intents, the notification, a sticky
 * broadcast and a content provider. clickRow and field are helpers shared with other tests.
 */
package com.priralio.rms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.widget.ListView;
import android.view.View;
import com.priralio.rms.launcher.RmsMode;
import android.widget.RadioButton;
import android.webkit.WebView;
import nativemedia.ShadowJniContext;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The app's screens, started as a user starts them, with the service running against the server replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
	/**
	 * A new instance for each test, so a session or service from one test is not carried into the
	 * next.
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

	@Test
	public void settingsShowSaveAndAreRead() throws Exception {
		Activity settings = Robolectric.buildActivity(RmsSettings.class).setup().get();
		phone.idle();
		Phone.picture(settings.getWindow().getDecorView(), "settings");
		ListView list = settings.findViewById(android.R.id.list);
		// privacyCall starts false; the click must both store privacy_call and reach the running
		// service's preferences.
		assertTrue(phone.service.preferences.privacyCall == false);
		clickRow(list, "Pause on calls");
		assertTrue(PreferenceManager.getDefaultSharedPreferences(phone.app).getBoolean("privacy_call", false));
		assertTrue(phone.service.preferences.privacyCall);
	}

	/** The theme entry (shown with the audio hook) opens the preview; Save stores theme_type and the icon's tap follows it. */
	@Test
	public void themePreviewSavesThemeTypeAndTheLauncherFollows() throws Exception {
		// Switched on before the settings are built, since the theme row is shown only with the
		// audio hook; it is a static switch of ShadowJniContext.
		ShadowJniContext.setAudioHookAvailable(true);
		phone.connect();
		Activity settings = Robolectric.buildActivity(RmsSettings.class).setup().get();
		phone.idle();
		clickRow(settings.findViewById(android.R.id.list), "Launcher theme");
		Activity preview = phone.startNextActivity();
		Phone.picture(preview.getWindow().getDecorView(), "theme_preview");
		// Palette is the choice checked when the preview opens; choosing the easy menu and then OK
		// stores 1.
		assertTrue(((RadioButton) preview.findViewById(R.id.theme_palette)).isChecked());
		preview.findViewById(R.id.theme_easymenu).performClick();
		preview.findViewById(R.id.type_ok).performClick();
		phone.idle();
		assertTrue(preview.isFinishing());
		// 0 is the default when theme_type was never stored, so a 1 can only come from the save.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(phone.app).getInt("theme_type", 0));
		// only the easy menu has a close button
		com.priralio.rms.launcher.LauncherTest.fromIcon(phone, R.id.em_btn_close);
	}

	/** Help from the settings shows its asset page; without the audio hook, the viewer's page. */
	@Test
	public void helpShowsItsAssetPage() throws Exception {
		Activity settings = Robolectric.buildActivity(RmsSettings.class).setup().get();
		phone.idle();
		clickRow(settings.findViewById(android.R.id.list), "Help");
		Activity help = phone.startNextActivity();
		Phone.picture(help.getWindow().getDecorView(), "help");
		String url = shadowOf((WebView) help.findViewById(R.id.help_webview)).getLastLoadedUrl();
		assertEquals("file:///android_asset/rms_help_viewer_uplus.html", url);
		try (java.io.InputStream page = phone.app.getAssets().open(url.substring("file:///android_asset/".length()))) {
			assertTrue(new String(page.readAllBytes(), "UTF-8").contains("<h2>"));
		}
	}

	/** The debug console: the connect variants, the channel buttons with their labels, and the test panel's buttons. */
	@Test
	public void consoleButtonsActAndLabelsFollowChannels() throws Exception {
		// The test panel is opened first, so its buttons can be reached later.
		phone.click(R.id.start_testUI);
		assertEquals(View.VISIBLE, phone.console.findViewById(R.id.test_ui).getVisibility());
		Phone.picture(phone.console.getWindow().getDecorView(), "console");
		// A sketch-only connection: the client set gets sketch and not video.
		phone.connect(R.id.connect_sketch);
		assertTrue(phone.service.clientSet.hasCallType("sketch") && !phone.service.clientSet.hasCallType("video"));
		// Pressed again, the same button disconnects. The one-second idle lets delayed closing
		// steps run, then waitFor polls until the link is down.
		phone.click(R.id.connect_sketch);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		phone.waitFor(() -> !phone.service.isRmsConnected());
		assertEquals("Connect", label(R.id.connect_sketch));

		// sound sharing needs the system-audio hook
		ShadowJniContext.setAudioHookAvailable(true);
		// With the hook on, the audio variant connects without video, and the main button then
		// reads Disconnect.
		phone.connect(R.id.connect_audio);
		assertTrue(phone.service.clientSet.hasCallType("audio") && !phone.service.clientSet.hasCallType("video"));
		assertEquals("Disconnect", label(R.id.connect));
		// Right after connecting, sound sharing is disabled. The screen is shared and the peer
		// accepts VIDEORX before the sound button is pressed.
		assertFalse(phone.console.findViewById(R.id.share_my_sound).isEnabled());
		phone.click(R.id.share_my_screen);
		phone.peerSays("VIDEORX ACCEPT");
		phone.click(R.id.share_my_sound);
		phone.peerSays("AUDIORX ACCEPT");
		// Each label is read after the peer's accept has been played.
		assertEquals("Stop sound sharing", label(R.id.share_my_sound));
		phone.click(R.id.share_my_input);
		phone.peerSays("INPUTTX ACCEPT");
		assertEquals("Stop input sharing", label(R.id.share_my_input));
		// A second press on a sharing button stops that share and restores its label.
		phone.click(R.id.share_my_input);
		assertEquals("Share input", label(R.id.share_my_input));

		// the test panel
		phone.click(R.id.test_home);
		assertEquals(RmsMode.HOME, phone.service.launcher.getMode());
		phone.click(R.id.test_icon);
		assertEquals(RmsMode.ICON, phone.service.launcher.getMode());
		phone.click(R.id.test_easymode);
		assertEquals(RmsMode.EASYMODE, phone.service.launcher.getMode());
		phone.click(R.id.test_sketch);
		assertTrue(phone.sketch().isSketchVisible());
		phone.click(R.id.test_hideAll);
		assertFalse(phone.sketch().isSketchVisible());
		assertEquals(RmsMode.ICON, phone.service.launcher.getMode());
		phone.click(R.id.test_agreement);
		// The agreement button queues an intent whose type extra is the USER_AGREEMENT ordinal; -1
		// would mean the extra is missing.
		assertEquals(SessionEvent.USER_AGREEMENT.ordinal(), phone.nextActivity().getIntExtra("type", -1));
		phone.click(R.id.test_gohome);
		assertTrue(phone.nextActivity().hasCategory(Intent.CATEGORY_HOME));
		phone.click(R.id.test_test);
		assertEquals(VideoDecoderActivity.class.getName(), phone.nextActivity().getComponent().getClassName());
		// the viewer in its test mode; the flag is a static, so it is put back for the tests that follow
		assertTrue(VideoDecoderActivity.debugMode);
		VideoDecoderActivity.debugMode = false;
		// (the sketch's channel request notice is still queued)
		while (phone.nextActivity() != null) {
		}
		phone.click(R.id.test_camera);
		// The camera activity is not yet queued when the click returns, so the test waits until an
		// intent shows up.
		phone.waitFor(() -> shadowOf(phone.app).peekNextStartedActivity() != null);
		assertEquals(RmsCameraActivity.class.getName(), phone.nextActivity().getComponent().getClassName());
		phone.click(R.id.stop_testUI);
		assertEquals(View.GONE, phone.console.findViewById(R.id.test_ui).getVisibility());
		phone.click(R.id.connect);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		phone.waitFor(() -> !phone.service.isRmsConnected());
		assertEquals("Connect", label(R.id.connect));
	}

	String label(int button) {
		// The main looper is idled first, so pending label updates are applied before the text is
		// read.
		phone.idle();
		return ((TextView) phone.console.findViewById(button)).getText().toString();
	}

	static void clickRow(ListView list, String title) {
		// Only visible rows have child views, so the child index is the adapter position minus the
		// first visible position. The title must match exactly, and a title found nowhere fails
		// the test.
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof Preference && title.equals(String.valueOf(((Preference) item).getTitle()))) {
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
				return;
			}
		}
		throw new AssertionError(title + " not shown");
	}

	/** An SMS pauses the shared screen while privacy_message is on (the default). */
	@Test
	public void smsPausesTheSharedScreen() throws Exception {
		phone.connect();
		phone.click(R.id.share_my_screen);
		phone.peerSays("VIDEORX ACCEPT");
		phone.peerSays("ACCEPTED");
		assertEquals(phone.app.getString(R.string.stop_share_my_screen),
				((TextView) phone.console.findViewById(R.id.share_my_screen)).getText().toString());
		// The broadcast carries no message; the action alone is enough to pause the share.
		phone.app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
		phone.idle();
		assertTrue(phone.service.isPausedBy(RmsService.PAUSE_REASON_MESSAGE));
	}

	@Test
	public void peersPauseAndResumeAreToasted() throws Exception {
		phone.connect();
		phone.peerSays("PAUSE 8");
		// The toast object's private textView field is read by reflection to reach its text.
		TextView toast = (TextView) field(phone.service.toast, "textView");
		Phone.picture(toast.getRootView(), "toast");
		assertTrue(toast.getText().toString(), toast.getText().toString().contains("paused"));
		phone.peerSays("RESUME");
		assertTrue(toast.getText().toString(), toast.getText().toString().contains("resumed"));
	}

	static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only in the owner's own class, not its superclasses; a name
		// missing there throws NoSuchFieldException.
		java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** The notification shows the state and a tap on it reaches the service; the broadcast and provider follow. */
	@Test
	public void notificationBroadcastAndProviderFollowTheSession() throws Exception {
		Uri uri = Uri.parse("content://com.priralio.rms/service");
		phone.connect();
		NotificationManager nm = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first posted notification is taken as the session's; its small icon shows the
		// connected state.
		Notification shown = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(R.drawable.rms_status_connect, shown.getSmallIcon().getResId());
		// registerReceiver with a null receiver registers nothing and returns the current sticky
		// intent for the action, which here must say connected.
		Intent sticky = phone.app.registerReceiver(null, new android.content.IntentFilter("com.priralio.rms.ACTION_STATUS"));
		assertTrue(sticky.getBooleanExtra("connected", false));
		try (Cursor c = phone.app.getContentResolver().query(uri, null, null, null, null)) {
			assertTrue(c.moveToFirst());
			// The provider reports connected as text: "1" while connected and "0" after the link
			// closes.
			assertEquals("1", c.getString(c.getColumnIndex("connected")));
		}
		// Sending the content intent acts as a tap on the notification; the launcher is then in
		// HOME mode.
		shown.contentIntent.send();
		phone.idle();
		assertEquals(com.priralio.rms.launcher.RmsMode.HOME, phone.service.launcher.getMode());

		phone.service.disconnect();
		// the link closes 500 ms after the peer is told
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		phone.waitFor(() -> !phone.service.isRmsConnected());
		try (Cursor c = phone.app.getContentResolver().query(uri, null, null, null, null)) {
			c.moveToFirst();
			assertEquals("0", c.getString(c.getColumnIndex("connected")));
		}
	}
}
