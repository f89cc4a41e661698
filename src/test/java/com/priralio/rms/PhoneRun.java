package com.priralio.rms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

/**
 * The host for a manual run (README, "Start"): Robolectric plays the phone. It gives the phone its
 * number and the server setting, starts the launcher activity, and does what Android does for the
 * app: it creates the services and activities the app starts and lets them bind RmsService. The
 * app's own classes do the rest. Not part of the test run; started with -Dtest=PhoneRun.
 * Properties: phone (number), seconds (run time), png (picture of the screen), server, port.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneRun {
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	private RmsService service;

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Application app = Install.grantManifestPermissions();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setLine1Number(System.getProperty("phone", "01000000001"));
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("server_address", System.getProperty("server", "127.0.0.1"))
				.putString("server_port", System.getProperty("port", "32000")).commit();

		service = Robolectric.buildService(RmsService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RmsService.class),
				service.onBind(new Intent(app, RmsService.class)));
		start(RmsSettings.class, new Intent(app, RmsSettings.class));

		long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 20);
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			hostStep(shadowOf(app));
			Thread.sleep(50);
		}
		picture(System.getProperty("png", "target/phone.png"));
	}

	/** What Android does between two looper turns: start what the app asked to start. */
	private void hostStep(ShadowApplication host) throws Exception {
		Intent intent;
		while ((intent = host.getNextStartedService()) != null) {
			String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
			if (name == null || name.equals(RmsService.class.getName())) {
				service.onStartCommand(intent, 0, 1);
			} else {
				Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
				Robolectric.buildService(type, intent).create().startCommand(0, 1);
			}
		}
		while ((intent = host.getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
				start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
			} else {
				System.out.println("HOST: outside activity not started: " + intent);
			}
		}
	}

	private void start(Class<? extends Activity> type, Intent intent) {
		System.out.println("HOST: starting " + type.getSimpleName());
		activities.add(Robolectric.buildActivity(type, intent).setup());
	}

	/** The top activity's window, drawn to a PNG. */
	private void picture(String file) throws Exception {
		for (int i = activities.size() - 1; i >= 0; i--) {
			Activity activity = activities.get(i).get();
			if (activity.isFinishing()) {
				continue;
			}
			View root = activity.getWindow().getDecorView();
			int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("HOST: picture of " + activity.getClass().getSimpleName() + " in " + file);
			return;
		}
	}
}
