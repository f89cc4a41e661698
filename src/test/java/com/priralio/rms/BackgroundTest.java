/*
 * Runs the app under Robolectric to check three background behaviours. First, a boot broadcast
 * leads, through the push registration that GCMIntentService handles, to a started RmsService.
 * Second, a connected session logs a traffic report every ten seconds of looper time and stops
 * once disconnected. Third, a peer that closes its socket ends the session with an error notice.
 * The static helpers are shared with other tests: connected hands a started loopback RtpConnection
 * to a new RmsService, idle advances the main looper in one-second steps, and reports counts the
 * report lines logged under RmsService.TAG.
 */
package com.priralio.rms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

/** J20: the start after boot and the traffic report of a running session. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

	@Test
	public void afterBootThePushRegistrationStartsTheService() throws Exception {
		Application app = Install.grantManifestPermissions();
		new RmsBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// the process start registered for push; the registration reaches GCMIntentService ...
		ShadowApplication host = shadowOf(app);
		// getNextStartedService pops the oldest recorded service start, so this assertion fails if
		// anything else was started before the registration.
		Intent registration = host.getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
		Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
		// ... which starts the service with the push id
		Intent start = host.getNextStartedService();
		// The push id arrives from another thread, so the next start is polled every 50 ms for
		// about five seconds; if it is still null after that, getComponent below fails.
		for (int i = 0; start == null && i < 100; i++) {
			Thread.sleep(50);
			start = host.getNextStartedService();
		}
		assertEquals(RmsService.class.getName(), start.getComponent().getClassName());
		assertEquals("com.priralio.rms.GCM_PUSH", start.getAction());
	}

	@Test
	public void trafficIsReportedEveryTenSecondsWhileConnected() throws Exception {
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
				Socket peer = new Socket("127.0.0.1", listener.getLocalPort())) {
			RmsService service = connected(listener.accept());
			ShadowLog.clear();
			// Each call moves looper time forward by ten one-second steps, so a ten-second timer
			// fires exactly once per call; the 20 s after disconnect must add no report.
			idle(Duration.ofSeconds(10));
			assertEquals(1, reports());
			idle(Duration.ofSeconds(10));
			assertEquals(2, reports());
			service.disconnect();
			idle(Duration.ofSeconds(20));
			assertEquals(2, reports());
		}
	}

	/** J18: a link that breaks under a running session ends it with the socket-error notice. */
	@Test
	public void brokenLinkEndsTheSessionWithItsErrorNotice() throws Exception {
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Socket peer = new Socket("127.0.0.1", listener.getLocalPort());
			RmsService service = connected(listener.accept());
			peer.close();
			// The closed peer is noticed off the main thread, so the loop allows about five
			// seconds and drains the main looper each time so that posted teardown work runs.
			for (int i = 0; i < 100 && service.isConnected(); i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(false, service.isConnected());
			assertEquals(SessionEvent.DISCONNECTED_BY_ERROR, service.getAlertDialogType());
			assertEquals(4007, service.alertCode);
		}
	}

	static RmsService connected(Socket socket) throws Exception {
		Install.grantManifestPermissions();
		RmsService service = Robolectric.buildService(RmsService.class).create().get();
		RtpConnection connection = new RtpConnection(socket);
		connection.startRtp();
		// Only getConnection is overridden on a ConnectionThread built with null, so
		// onConnectionMade receives the already started RtpConnection.
		service.onConnectionMade(new ConnectionThread(null) {
			protected Connection getConnection() {
				return connection;
			}
		});
		// Draining the looper lets the work posted by onConnectionMade run before the service is
		// returned.
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	static void idle(Duration time) {
		for (int i = 0; i < time.getSeconds(); i++) {
			// Only whole seconds are stepped: a Duration of 1.5 s advances the looper by one
			// second.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	static long reports() {
		// Counts lines containing " duration=" across everything logged under the tag; clearing
		// ShadowLog before the first wait keeps earlier lines out of the count.
		return ShadowLog.getLogsForTag(RmsService.TAG).stream().filter(l -> l.msg.contains(" duration=")).count();
	}
}
