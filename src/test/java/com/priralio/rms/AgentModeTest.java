/*
 * Runs RmsService under Robolectric as though an agent app were installed, with a local
 * ServerReplacement as the signalling server, and drives it through the IRmsMessage binder the way
 * the agent would. Commands go in as "CMD|ARG|json" texts through send, and results come back as
 * EVENT broadcasts gathered by events. Other phones are played over plain UDP sockets that speak
 * the server's JSON-array protocol. waitFor drives the main looper and delivers started-service
 * intents, which Robolectric does not do by itself, so the tests wait through it.
 */
package com.priralio.rms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.server.ServerReplacement;

/** J17: the agent app (played by the test) binds IRmsMessage, sends commands and gets the events. */
@RunWith(RobolectricTestRunner.class)
public class AgentModeTest {
	/**
	 * Valid-looking own numbers; commandDispatchAndRefusals uses "123" instead to get the refusals
	 * for an invalid number.
	 */
	static final String A = "01011112222", B = "01022223333";
	ServerReplacement server;
	Application app;
	IBinder agentBinder;
	RmsService service;
	/**
	 * startInAgentMode writes this into preferences, so a test must set it before calling
	 * startInAgentMode, as the P2P test does.
	 */
	boolean relayOnly = true;

	RmsService startInAgentMode(String ownNumber) throws Exception {
		// The server's actual port is read back with getPort and written below as server_port, so
		// the service contacts this server.
		server = ServerReplacement.start("127.0.0.1", 0, 0);
		app = Install.grantManifestPermissions();
		PackageInfo agent = new PackageInfo();
		agent.packageName = "com.uplus.ipagent";
		// A package with the agent's name is installed before the service is created, so it is
		// already present when the service starts.
		shadowOf(app.getPackageManager()).installPackage(agent);
		// The line number is the phone's own number; the tests then wait for the server to
		// register that number.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(ownNumber);
		// commit rather than apply, so the values are stored before the service is created and
		// reads them.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("server_port", Integer.toString(server.getPort())).putBoolean("relayonlymode", relayOnly).commit();
		service = Robolectric.buildService(RmsService.class).create().get();
		// what Android hands the agent when it binds with the AIDL action
		agentBinder = service.onBind(new Intent("com.priralio.rms.intf.IRmsMessage"));
		return service;
	}

	@After
	public void stop() {
		server.stop();
	}

	/** The call the agent's AIDL proxy makes: transaction 1 with the interface token and the text. */
	int send(String message) throws Exception {
		// Mirrors the AIDL proxy: interface token first, then the text. The reply holds the
		// exception header and then the int result: 0 when the command is taken, -1 for text that
		// is not the command's JSON.
		Parcel data = Parcel.obtain(), reply = Parcel.obtain();
		data.writeInterfaceToken("com.priralio.rms.intf.IRmsMessage");
		data.writeString(message);
		assertTrue(agentBinder.transact(1, data, reply, 0));
		// readException rethrows any exception the service wrote into the reply, so a failing call
		// fails the test here.
		reply.readException();
		return reply.readInt();
	}

	/** The events the service has sent the agent so far, as "cmd arg data". */
	String events() {
		StringBuilder sb = new StringBuilder();
		// the service also sends from its network threads: read a copy
		for (Intent i : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) {
			// Every EVENT broadcast since the start is included, so checks use contains and
			// earlier events stay visible to later ones.
			if ("com.priralio.rms.intf.EVENT".equals(i.getAction())) {
				sb.append(i.getStringExtra("cmd")).append(' ').append(i.getStringExtra("arg")).append(' ')
						.append(i.getStringExtra("data")).append('\n');
			}
		}
		return sb.toString();
	}

	@Test
	public void agentUdmRequestReachesServerAndResultComesBack() throws Exception {
		RmsService service = startInAgentMode(A);
		assertTrue(service.isAgentMode());
		// Registration happens after start, so no request is sent before it.
		waitFor(() -> server.isRegistered(A));
		try (DatagramSocket phoneB = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			// Same array form as request: own number, "", work, "req", body. The answer is not
			// read; only the server's registration state is awaited.
			byte[] reg = ("[\"" + B + "\",\"\",\"reg\",\"req\",{\"pushId\":\"b\",\"netType\":1}]").getBytes("UTF-8");
			phoneB.send(new DatagramPacket(reg, reg.length, InetAddress.getByName("127.0.0.1"), server.getPort()));
			waitFor(() -> server.isRegistered(B));
		}
		// The 0 means the command was taken; the result arrives later as a UDM RESULT event with
		// rescode 0.
		assertEquals(0, send("UDM|REQUEST|{\"target\":[{\"phone\":\"" + B + "\"}],\"message\":\"hi\",\"type\":\"agent\"}"));
		waitFor(() -> events().contains("UDM RESULT {\"rescode\":0"));
		// a number the server does not know comes back as a failed target
		send("UDM|REQUEST|{\"target\":[{\"phone\":\"01099990000\"}],\"message\":\"hi\",\"type\":\"agent\"}");
		waitFor(() -> events().contains("\"target\":[{\"phone\":\"01099990000\"}]"));
	}

	@Test
	public void commandDispatchAndRefusals() throws Exception {
		startInAgentMode("123");
		// an invalid own number refuses a share request: 3002 for one target, 7002 for several
		send("SHARE|REQUEST|{\"target\":[{\"phone\":\"" + B + "\"}],\"type\":[\"video\"]}");
		// events() is the assertion message, so a failure prints every event received.
		assertTrue(events(), events().contains("SHARE ERROR {\"rescode\":3002"));
		send("SHARE|REQUEST|{\"target\":[{\"phone\":\"" + B + "\"},{\"phone\":\"01033334444\"}],\"type\":[\"video\"]}");
		assertTrue(events(), events().contains("SHARE ERROR {\"rescode\":7002"));
		// STOP with nothing shared only reports STOPPED 0
		send("SHARE|STOP|");
		assertTrue(events(), events().contains("SHARE STOPPED {\"rescode\":0"));
		// PUSH UNREG/REG flip the stored choice
		send("PUSH|UNREG");
		// The getBoolean defaults are the opposite of the expected value, so a missing key also
		// fails the check.
		assertTrue(!RmsApplication.getRmsPreferences().getBoolean("register_gcm", true));
		send("PUSH|REG");
		assertTrue(RmsApplication.getRmsPreferences().getBoolean("register_gcm", false));
		// AGENTMODE UNSET leaves agent mode
		send("AGENTMODE|UNSET");
		assertTrue(!RmsService.getInstance().isAgentMode());
		// a text that is not a command's JSON is refused with -1
		assertEquals(-1, send("UDM|REQUEST|{not json"));
	}

	@Test
	public void agentOnTheInvitedPhoneAcceptsAndThePhoneJoinsTheInvitersRoom() throws Exception {
		startInAgentMode(B);
		waitFor(() -> server.isRegistered(B));
		try (DatagramSocket phoneA = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			request(phoneA, A, "reg", new JSONObject().put("pushId", "a").put("netType", 1));
			// The answer to create becomes the invite body once the source number, media type and
			// target list are added.
			JSONObject invite = request(phoneA, A, "create", new JSONObject().put("population", 2)).put("srcctn", A)
					.put("type", new JSONArray().put("video")).put("dstctnList", new JSONArray().put(new JSONObject().put("dstctn", B).put("dstuuid", "")));
			// The invite reaches B through the server's push path instead of over UDP, in the same
			// array form.
			assertTrue(server.push(B, new JSONArray().put(A).put("").put("invite").put("req").put(invite).toString()));
			waitFor(() -> events().contains("SHARE REQUESTED"));
			send("SHARE|ACCEPT|{\"target\":[{\"phone\":\"" + A + "\"}]}");
			// the join names the inviter, and the server hands it on to the inviter's phone
			DatagramPacket join = new DatagramPacket(new byte[4096], 4096);
			// Blocks up to the 10 s timeout set by request, so a missing join fails as a timeout.
			phoneA.receive(join);
			assertTrue(new String(join.getData(), 0, join.getLength(), "UTF-8").contains("\"dstctn\":\"" + A + "\""));
			waitFor(() -> service.isConnected() && service.mediaConnection.getType() == 2);
			// in the room, it tells the inviter it has accepted, which starts the inviter's share
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			// The ACCEPTED send is visible only as a log line, so the wait reads ShadowLog.
			waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("CommandChannel.send ACCEPTED REQ")));
		}
	}

	@Test
	public void agentStopInASessionEndsItAndIsReportedAsStopped() throws Exception {
		startInAgentMode(A);
		waitFor(() -> server.isRegistered(A));
		try (DatagramSocket phoneB = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			request(phoneB, B, "reg", new JSONObject().put("pushId", "b").put("netType", 1));
			// relayOnly stays true here, so unlike the P2P test no punch or handshake is played.
			send("SHARE|REQUEST|{\"target\":[{\"phone\":\"" + B + "\"}],\"type\":[\"video\"]}");
			waitFor(() -> service.isConnected());
			send("SHARE|STOP|");
			waitFor(() -> !service.isConnected() && events().contains("SHARE STOPPED {\"rescode\":0"));
		}
	}

	/** Over P2P: the invited phone's accept leaves the link being made; the hole punch and handshake end in the session, and the agent's stop tells the peer. */
	@Test
	public void agentRequestAcceptedOverP2pReachesTheSessionAndItsStopTellsThePeer() throws Exception {
		relayOnly = false;
		PhoneRun.network(RuntimeEnvironment.getApplication(), "wifi");
		startInAgentMode(A);
		waitFor(() -> server.isRegistered(A));
		try (DatagramSocket phoneB = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
				Socket push = new Socket("127.0.0.1", server.getPort())) {
			request(phoneB, B, "reg", new JSONObject().put("pushId", B).put("netType", 1));
			push.getOutputStream().write(("HELLO " + B + "\n").getBytes("UTF-8"));
			// Gives the server time to take the HELLO before the request makes it push to B.
			Thread.sleep(200);
			send("SHARE|REQUEST|{\"target\":[{\"phone\":\"" + B + "\"}],\"type\":[\"video\"]}");
			BufferedReader pushed = new BufferedReader(new InputStreamReader(push.getInputStream(), "UTF-8"));
			String[] conn = new String[1];
			// ready() keeps readLine from blocking while nothing has arrived; the one-element
			// array lets the lambda keep the line, and lines without "conn" are skipped.
			waitFor(() -> pushed.ready() && (conn[0] = pushed.readLine()).contains("\"conn\""));
			// Element 4 is the body; its PublicAddr is the inviter's address that B punches below.
			JSONObject inviter = new JSONArray(conn[0]).getJSONObject(4).getJSONObject("PublicAddr");
			// B accepts as a phone on P2P does: its join names where it can be reached; it punches and answers the handshake
			JSONObject join = new JSONObject().put("dstctn", A).put("dstuuid", "").put("accept", 1).put("mode", "p2p").put("netType", 1)
					.put("protocoltype", "udp").put("PrivateAddr", new JSONArray().put(new JSONObject().put("ip", "127.0.0.1").put("port", phoneB.getLocalPort())));
			byte[] data = new JSONArray().put(B).put("").put("join").put("req").put(join).toString().getBytes("UTF-8");
			phoneB.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), server.getPort()));
			phoneB.setSoTimeout(100);
			byte[] punch = "CONNECTED PRIVATE 00:00:00.000".getBytes("UTF-8");
			// Up to 10 s of rounds: idle the looper, punch the inviter, then send any HANDSHAKE
			// packet back unchanged to its sender.
			long end = System.currentTimeMillis() + 10000;
			while (!service.isConnected() && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				phoneB.send(new DatagramPacket(punch, punch.length, InetAddress.getByName(inviter.getString("ip")), inviter.getInt("port")));
				DatagramPacket in = new DatagramPacket(new byte[4096], 4096);
				try {
					phoneB.receive(in);
				} catch (java.net.SocketTimeoutException e) {
					continue;
				}
				if (new String(in.getData(), 0, in.getLength(), "UTF-8").startsWith("HANDSHAKE")) {
					phoneB.send(new DatagramPacket(in.getData(), in.getLength(), in.getSocketAddress()));
				}
			}
			assertTrue(service.isConnected());
			assertTrue(events(), events().contains("SHARE ACCEPTED {\"target\":[{\"phone\":\"" + B + "\"}]}"));
			// the agent's stop reaches the peer over the link before it closes
			send("SHARE|STOP|");
			String received = "";
			// receive returns "" on each 100 ms timeout, so this polls for up to 5 s until a
			// datagram contains DISCONNECT 0, skipping other packets.
			for (long stop = System.currentTimeMillis() + 5000; !received.contains("DISCONNECT 0") && System.currentTimeMillis() < stop;) {
				received = receive(phoneB);
			}
			assertTrue(received.contains("DISCONNECT 0"));
			waitFor(() -> !service.isConnected() && events().contains("SHARE STOPPED {\"rescode\":0"));
		}
	}

	/** What the played phone receives next ("" after its socket's timeout). */
	static String receive(DatagramSocket phone) throws Exception {
		DatagramPacket in = new DatagramPacket(new byte[4096], 4096);
		try {
			phone.receive(in);
		} catch (java.net.SocketTimeoutException e) {
			return "";
		}
		// ISO-8859-1 maps each byte to one char, so binary media packets still give a string that
		// can be searched.
		return new String(in.getData(), 0, in.getLength(), "ISO-8859-1");
	}

	/** A request of a phone played by the test, and the server's answer to it. */
	JSONObject request(DatagramSocket phone, String ctn, String work, JSONObject body) throws Exception {
		// A server that never answers fails the test in receive after 10 s.
		phone.setSoTimeout(10000);
		byte[] data = new JSONArray().put(ctn).put("").put(work).put("req").put(body).toString().getBytes("UTF-8");
		phone.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), server.getPort()));
		DatagramPacket answer = new DatagramPacket(new byte[4096], 4096);
		phone.receive(answer);
		return new JSONArray(new String(answer.getData(), 0, answer.getLength(), "UTF-8")).getJSONObject(4);
	}

	void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
		// Wall-clock deadline of 10 s; each round idles the looper, delivers started services and
		// sleeps 50 ms.
		long end = java.time.Instant.now().toEpochMilli() + 10000;
		while (!done.call()) {
			// Checked only after the condition fails, so a condition that becomes true in the last
			// round still passes.
			assertTrue("timed out", java.time.Instant.now().toEpochMilli() < end);
			shadowOf(Looper.getMainLooper()).idle();
			// Android's part: the services the app starts (the push service, then RmsService) get their intents
			for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
				// An intent with no component, or one naming RmsService, goes to the existing
				// service; any other intent goes to a newly built push service each time.
				if (i.getComponent() == null || i.getComponent().getClassName().equals(RmsService.class.getName())) {
					service.onStartCommand(i, 0, 1);
				} else {
					Robolectric.buildService(GCMIntentService.class, i).create().startCommand(0, 1);
				}
			}
			Thread.sleep(50);
		}
	}
}
