package com.priralio.rms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import stubs.server.ServerReplacement;

/** The app against the server replacement on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class ServerFlowTest {
	static final String A = "01011112222", B = "01022223333";
	ServerReplacement server;
	RmsService service;
	Application app;

	@Before
	public void startPhoneA() throws Exception {
		server = ServerReplacement.start("127.0.0.1", 0, 0);
		app = Install.grantManifestPermissions();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(A);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("server_port", Integer.toString(server.getPort())).putBoolean("relayonlymode", true).commit();
		service = Robolectric.buildService(RmsService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RmsService.class),
				service.onBind(new Intent(app, RmsService.class)));
		waitFor(() -> server.isRegistered(A));
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void shareRequestFromConsoleGetsRelayRoomAndConnectRoomAnswer() throws Exception {
		try (DatagramSocket phoneB = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			byte[] reg = ("[\"" + B + "\",\"\",\"reg\",\"req\",{\"pushId\":\"b\",\"netType\":1}]").getBytes("UTF-8");
			phoneB.send(new DatagramPacket(reg, reg.length, InetAddress.getByName("127.0.0.1"), server.getPort()));
			waitFor(() -> server.isRegistered(B));

			RmsActivity console = Robolectric.buildActivity(RmsActivity.class).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			((EditText) console.findViewById(R.id.server_ip)).setText(B);
			console.findViewById(R.id.connect).performClick();
			// relay only: create gives a room, the app joins it with connectRoom and gets its in-room id
			waitFor(() -> service.mediaConnection != null && service.mediaConnection.getType() == 1);
			waitFor(() -> service.clientSet.getClientsByStatus("requested").size() == 1);
		}
	}

	@Test
	public void pushedInviteReachesGcmIntentServiceAndAsksTheUser() throws Exception {
		String invite = "[\"" + B + "\",\"\",\"invite\",\"req\",{\"srcctn\":\"" + B + "\",\"roomId\":10001,"
				+ "\"key\":\"k\",\"ip\":\"127.0.0.1\",\"port\":" + server.getRelayPort() + ",\"autoAccept\":0,"
				+ "\"requestedFrom\":0,\"roomctnList\":[{\"ctn\":\"" + B + "\",\"uuid\":\"\",\"status\":\"host\"}],\"type\":[\"video\"]}]";
		assertTrue(server.push(A, invite));
		ShadowApplication host = shadowOf(app);
		// the host's part: started services run (GCMIntentService gets the push, RmsService its intent)
		waitFor(() -> {
			Intent intent = host.getNextStartedService();
			if (intent == null) {
				return false;
			}
			if (intent.getComponent().getClassName().equals(GCMIntentService.class.getName())) {
				Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
				return false;
			}
			service.onStartCommand(intent, 0, 1);
			return "com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction());
		});
		// the invite is for this phone: it is asked, the LTE data-charge notice first (not on Wi-Fi)
		waitFor(() -> service.getAlertDialogType() == SessionEvent.LTE_CHARGE);
		assertTrue(service.isClientAlert());
		assertEquals(B, service.getCtn());
	}

	void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}
}
