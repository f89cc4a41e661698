package com.priralio.rms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.server.ServerReplacement;
import stubs.upnp.GatewayStandIn;

/** J21: on Wi-Fi the server link finds the gateway, removes this phone's old mapping and maps its port. */
@RunWith(RobolectricTestRunner.class)
public class UpnpMappingTest {

	@Test
	public void wifiLinkRemovesOldMappingAndAddsItsPort() throws Exception {
		// a fresh process: no relay session left over from an earlier test in this JVM
		UdpConnectionBuilder.relayMode = false;
		ServerReplacement server = ServerReplacement.start("127.0.0.1", 0, 0);
		GatewayStandIn gateway = new GatewayStandIn("127.0.0.1");
		try {
			Application app = Install.grantManifestPermissions();
			ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Reporting Wi-Fi as connected is what sends the service down the mapping path;
			// isWifiConnected() is asserted below.
			shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("01011112222");
			PreferenceManager.getDefaultSharedPreferences(app).edit()
					.putString("server_port", Integer.toString(server.getPort()))
					.putString("ssdp_address", "127.0.0.1").putString("ssdp_port", Integer.toString(gateway.getSsdpPort())).commit();
			RmsService service = Robolectric.buildService(RmsService.class).create().get();
			assertTrue(service.isWifiConnected());
			// Uses the service's first local address, which must match the internal client of the
			// mapping it adds.
			String client = service.getLocalAddresses().get(0).getHostAddress();
			// another phone's mapping stays; this phone's old one ("MAP-" + 2222*1111 in hex) goes
			gateway.addMapping(40150, "UDP", "10.0.0.9", "MAP-25ab22");
			gateway.addMapping(40151, "UDP", client, "MAP-25ab22");

			service.rmsServer.startUdpConnection();
			long end = java.time.Instant.now().toEpochMilli() + 15000;
			// Waits for exactly two mappings with the second no longer on port 40151, meaning the
			// old entry was removed and a new one appended. The port range asserted below never
			// includes 40151, so the loop can end; the timeout message prints the list.
			while (gateway.mappings.size() != 2 || gateway.mappings.get(1).get("NewExternalPort").equals("40151")) {
				assertTrue("timed out: " + gateway.mappings, java.time.Instant.now().toEpochMilli() < end);
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
			assertEquals("10.0.0.9", gateway.mappings.get(0).get("NewInternalClient"));
			Map<String, String> added = gateway.mappings.get(1);
			assertEquals(client, added.get("NewInternalClient"));
			assertEquals("MAP-25ab22", added.get("NewPortMappingDescription"));
			int port = Integer.parseInt(added.get("NewExternalPort"));
			// The added external port must fall in [32100, 32240), a range of 140 ports.
			assertTrue(port >= 32100 && port < 32240);
		} finally {
			gateway.stop();
			server.stop();
		}
	}
}
