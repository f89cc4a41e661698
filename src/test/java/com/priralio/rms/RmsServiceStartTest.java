/*
 * Checks that a freshly created RmsService sends its registration, with its own normalized number,
 * by UDP to the port in its settings. It also checks the service's static helpers: number
 * normalizing, channel names, the service mask and pause bits.
 */
package com.priralio.rms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1: the service starts and registers this phone's number with the server in the settings. */
@RunWith(RobolectricTestRunner.class)
public class RmsServiceStartTest {

	@Test
	public void startSendsRegWithOwnNumberToConfiguredServer() throws Exception {
		// A loopback socket on a port the system picks stands in for the server. The 15 s timeout
		// makes receive fail instead of hang if nothing arrives.
		try (DatagramSocket server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			server.setSoTimeout(15000);
			Application app = Install.grantManifestPermissions();
			// The port is stored before the service is created, so it is already in place when the
			// service is built.
			PreferenceManager.getDefaultSharedPreferences(app).edit()
					.putString("server_port", Integer.toString(server.getLocalPort())).commit();
			shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+82 10-1234-5678");

			Robolectric.buildService(RmsService.class).create();

			// Only packet.getLength() bytes are decoded; a datagram longer than 8192 bytes would
			// be cut.
			byte[] buf = new byte[8192];
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			server.receive(packet);
			JSONArray reg = new JSONArray(new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
			// The number comes first in the array, in normalized form: "+82 10-1234-5678" becomes
			// "01012345678".
			assertEquals("01012345678", reg.getString(0));
			assertTrue(reg.toString(), reg.toString().contains("\"reg\""));
		}
	}

	@Test
	public void serviceRules() {
		// numbers as the phone and the call intents give them
		assertEquals("01012345678", RmsService.normalizeNumber("+82 10-1234-5678"));
		assertEquals("0212345678", RmsService.normalizeNumber("02-1234-5678"));
		assertEquals(null, RmsService.normalizeNumber(null));
		// channel names to media types, as the agent's STOPCHANNEL payload needs them
		assertEquals("video", RmsService.channelFromName("VIDEORX").toString());
		assertEquals("audio", RmsService.channelFromName("AUDIOTX").toString());
		assertEquals("input", RmsService.channelFromName("INPUTTX").toString());
		assertEquals(null, RmsService.channelFromName("BOGUS"));
		// the service mask carried in the relay's changeService round-trips
		byte mask = RmsService.maskFromServiceList(Arrays.asList("video", "sketch"));
		assertEquals(Arrays.asList("video", "sketch"), RmsService.serviceListFromMask(mask));
		assertTrue(RmsService.serviceListFromMask((byte) 0).isEmpty());
		// pause reasons are independent bits
		assertTrue(RmsService.isPausedBy(1 | 4, 4));
		assertFalse(RmsService.isPausedBy(1 | 4, 2));
	}
}
