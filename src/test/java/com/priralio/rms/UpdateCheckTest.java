package com.priralio.rms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.server.ServerReplacement;
import stubs.store.AppStoreStandIn;

/** J19: the CHECK_VERSION alarm asks the store, and the store's answer is handled. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
	static final long CYCLE = TimeUnit.HOURS.toMillis(72);

	/**
	 * Returns the first scheduled alarm whose saved intent has the CHECK_VERSION action, or null
	 * if there is none; callers dereference the result directly, so a missing alarm fails the test
	 * with an exception.
	 */
	ScheduledAlarm checkVersionAlarm() {
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			if ("com.priralio.rms.CHECK_VERSION".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}

	@Test
	public void alarmAsksStoreAndItsAnswerIsHandled() throws Exception {
		ServerReplacement server = ServerReplacement.start("127.0.0.1", 0, 0);
		try {
			// The store package must be installed before AgentHelper is built, because the updater
			// is taken from that helper at startup.
			Application app = Install.grantManifestPermissions();
			// the store app is on the phone when the app starts
			PackageInfo store = new PackageInfo();
			store.packageName = "android.lgt.appstore";
			shadowOf(app.getPackageManager()).installPackage(store);
			RmsApplication.agentHelper = new AgentHelper(app);
			RmsApplication.updater = RmsApplication.agentHelper.getUpdater();
			AppStoreStandIn storeApp = new AppStoreStandIn();
			app.registerReceiver(storeApp, new IntentFilter(AppStoreStandIn.CHECK));
			shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("01011112222");
			// The real port is read back from the server and written where the app reads its
			// server port.
			PreferenceManager.getDefaultSharedPreferences(app).edit()
					.putString("server_port", Integer.toString(server.getPort())).commit();
			RmsService service = Robolectric.buildService(RmsService.class).create().get();
			long end = java.time.Instant.now().toEpochMilli() + 10000;
			// Idles the main looper so posted callbacks run, and sleeps 50 ms between rounds; the
			// 10 s deadline turns a hang into a failed assertion.
			while (!server.isRegistered("01011112222") || !service.isRegistered(false)) {
				assertTrue(java.time.Instant.now().toEpochMilli() < end);
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
			// the service start put the check on its schedule
			ScheduledAlarm alarm = checkVersionAlarm();
			// The time stored in "check_version_at" must match the alarm's trigger time exactly.
			assertEquals(alarm.triggerAtTime, RmsApplication.getRmsPreferences().getLong("check_version_at", 0));
			assertEquals(app.getPackageName(), shadowOf(alarm.operation).getSavedIntent().getPackage());

			// the alarm goes off: the store says "no update", so the next check is scheduled
			RmsApplication.getRmsPreferences().edit().putLong("check_version_at", 0).commit();
			// Replays the alarm's own saved intent as start command 1, as if the alarm had fired.
			service.onStartCommand(shadowOf(alarm.operation).getSavedIntent(), 0, 1);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(RmsApplication.getRmsPreferences().getLong("check_version_at", 0) > System.currentTimeMillis());
			// With no update available, no activity may be started.
			assertEquals(null, shadowOf(app).getNextStartedActivity());

			// the store has a newer version: its update screen is opened for this app
			storeApp.setUpdateAvailable(true);
			service.onStartCommand(shadowOf(alarm.operation).getSavedIntent(), 0, 2);
			shadowOf(Looper.getMainLooper()).idle();
			Intent update = shadowOf(app).getNextStartedActivity();
			assertEquals("android.lgt.appstore.ExternalUpdate", update.getComponent().getClassName());
			assertEquals("YOUR_RMS_APP_ID", update.getStringExtra("PID"));
		} finally {
			server.stop();
		}
	}

	/** A number whose 72 h slot (anchor 2013-12-01 01:00) falls the given ms from now. */
	static String numberWithSlotIn(long fromNow) {
		Calendar c = Calendar.getInstance();
		long now = c.getTimeInMillis();
		c.set(2013, Calendar.DECEMBER, 1, 1, 0, 0);
		c.set(Calendar.MILLISECOND, 0);
		// The double modulo keeps the offset in [0, CYCLE) even when fromNow is negative.
		long offset = ((now - c.getTimeInMillis() + fromNow) % CYCLE + CYCLE) % CYCLE;
		long unit = CYCLE / 10000;
		return String.format("01%04d%04d", (offset % unit) * 10000 / unit, offset / unit);
	}

	@Test
	public void versionCheckScheduleRules() throws Exception {
		Install.grantManifestPermissions();
		// a slot 20 s ahead is kept
		long now = System.currentTimeMillis();
		RmsApplication.registerCheckVersionIntent(numberWithSlotIn(20000));
		// A 1000 ms delta absorbs the clock moving between reading now and scheduling.
		assertEquals(now + 20000, RmsApplication.nextCheckVersionTime, 1000);
		assertEquals(RmsApplication.nextCheckVersionTime, checkVersionAlarm().triggerAtTime);
		// a slot within the 10 s tolerance goes to the next 72 h cycle
		now = System.currentTimeMillis();
		RmsApplication.registerCheckVersionIntent(numberWithSlotIn(5000));
		assertEquals(now + 5000 + CYCLE, RmsApplication.nextCheckVersionTime, 1000);
		// so does a slot already passed this cycle
		now = System.currentTimeMillis();
		RmsApplication.registerCheckVersionIntent(numberWithSlotIn(-3600000));
		assertEquals(now - 3600000 + CYCLE, RmsApplication.nextCheckVersionTime, 1000);
		// a number too short to spread by schedules nothing
		long before = RmsApplication.nextCheckVersionTime;
		// Nine digits, one fewer than the numbers built above; the field must stay unchanged.
		RmsApplication.registerCheckVersionIntent("012345678");
		assertEquals(before, RmsApplication.nextCheckVersionTime);
	}

	@Test
	public void pushRegistrationRetryDelays() throws Exception {
		Install.grantManifestPermissions();
		// Resets the retry state so the sequence starts at 10 minutes whatever earlier tests did.
		RmsApplication.resetPushRetry();
		// each failure with no retry pending waits longer: 10 min, then 30 min, and 30 min from then on
		long[] expected = { 10, 30, 30 };
		for (long minutes : expected) {
			// Removing the stored retry time makes each round look like a failure with no retry
			// pending.
			RmsApplication.getRmsPreferences().edit().remove("pushid_retry_at").commit();
			RmsApplication.retryGcmRegistration();
			long at = RmsApplication.getRmsPreferences().getLong("pushid_retry_at", 0);
			// the app's clock under Robolectric stands still until the test moves it
			assertEquals(TimeUnit.MINUTES.toMillis(minutes), at - ShadowSystem.currentTimeMillis());
			// a failure while that retry is pending keeps it
			ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(1));
			RmsApplication.retryGcmRegistration();
			assertEquals(at, RmsApplication.getRmsPreferences().getLong("pushid_retry_at", 0));
		}
	}
}
