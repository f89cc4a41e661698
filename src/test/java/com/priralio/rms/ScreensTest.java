package com.priralio.rms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.ServerReplacement;

/** The app's screens, started as a user starts them, with the service running against the server replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
	ServerReplacement server;
	RmsService service;
	Application app;

	@Before
	public void startPhone() throws Exception {
		server = ServerReplacement.start("127.0.0.1", 0, 0);
		app = Install.grantManifestPermissions();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("01011112222");
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("server_port", Integer.toString(server.getPort())).commit();
		service = Robolectric.buildService(RmsService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RmsService.class),
				service.onBind(new Intent(app, RmsService.class)));
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void settingsShowSaveAndAreRead() throws Exception {
		Activity settings = Robolectric.buildActivity(RmsSettings.class).setup().get();
		idle();
		picture(settings.getWindow().getDecorView(), "settings");
		ListView list = settings.findViewById(android.R.id.list);
		assertTrue(service.preferences.privacyMessage);
		clickRow(list, "Pause on messages");
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("privacy_message", true));
		assertFalse(service.preferences.privacyMessage);
	}

	void clickRow(ListView list, String title) {
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof android.preference.Preference
					&& title.equals(String.valueOf(((android.preference.Preference) item).getTitle()))) {
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
				return;
			}
		}
		throw new AssertionError(title + " not shown");
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void picture(View view, String name) throws Exception {
		int w = Math.max(view.getWidth(), 1), h = Math.max(view.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			Thread.sleep(50);
		}
	}
}
