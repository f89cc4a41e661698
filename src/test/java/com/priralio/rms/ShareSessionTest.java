/*
 * Runs the real RmsService against a ServerReplacement on loopback while the test plays the other
 * phones. Those phones are UDP sockets that register and send protocol requests, TCP push links
 * that read what the server pushes, and relay room members built on the app's own RtpConnection.
 * Every message is a JSON array of sender number, an empty field, work code, "req" or "res", and a
 * body. startPhone keeps an order: server, permissions, own number, settings pointing at the
 * server with relay-only mode, service, binder for bindService, then a wait until this phone is
 * registered. host() stands in for Android starting services and activities, and waitFor advances
 * the main looper and real time together until a condition holds.
 */
package com.priralio.rms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import com.priralio.rms.message.Device;
import com.priralio.rms.message.RoomMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import stubs.server.ServerReplacement;

/** J4: sharing between this phone and others played by the test through the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ShareSessionTest {
	/**
	 * The number this phone registers with; peers use it as the destination of their requests.
	 */
	static final String ME = "01011112222";
	ServerReplacement server;
	RmsService service;
	Application app;
	/**
	 * Every activity host() built, in order and never removed; dialog lookups filter it by event
	 * type or by finishing state.
	 */
	final List<Activity> activities = new ArrayList<>();

	@Before
	public void startPhone() throws Exception {
		server = ServerReplacement.start("127.0.0.1", 0, 0);
		app = Install.grantManifestPermissions();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(ME);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("server_port", Integer.toString(server.getPort())).putBoolean("relayonlymode", true).commit();
		service = Robolectric.buildService(RmsService.class).create().get();
		// Binds for RmsService get this instance's binder, so activities started later reach the
		// same service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RmsService.class),
				service.onBind(new Intent(app, RmsService.class)));
		// Each test begins with this phone registered with the server.
		waitFor(() -> server.isRegistered(ME));
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void invitedPhoneAcceptsThroughTheConsentDialogsJoinsTheRoomAndStops() throws Exception {
		try (DatagramSocket phoneA = phone("01022223333")) {
			call("01022223333");
			// Phone A creates a two-member room; the body of the server's answer holds the room's
			// fields and is the base of the invite.
			JSONObject room = request(phoneA, "01022223333", "create", new JSONObject().put("population", 2));
			// The room is copied through its text, so room itself stays unchanged. The invite
			// names A as sender, asks for video and lists this phone alone, with an empty uuid.
			JSONObject invite = new JSONObject(room.toString()).put("srcctn", "01022223333").put("autoAccept", 0)
					.put("requestedFrom", 0).put("type", new JSONArray().put("video"))
					.put("dstctnList", new JSONArray().put(new JSONObject().put("dstctn", ME).put("dstuuid", "")));
			// The invite goes to ME through the server's push, and push must report success.
			assertTrue(server.push(ME, new JSONArray().put("01022223333").put("").put("invite").put("req").put(invite).toString()));
			// not on Wi-Fi: the data-charge notice, then the accept prompt, then the user agreement
			answerDialog(SessionEvent.LTE_CHARGE);
			answerDialog(SessionEvent.CHANNEL_ACCEPT);
			agree();
			// Once answered, no agreement is left unfinished.
			assertEquals(null, agreement());
			// the join reaches the inviter; the relay answers connectRoom with this phone's id in the room
			JSONArray join = receive(phoneA);
			// Read from A's socket: A is the inviter, so the join reaches it there.
			assertEquals("join", join.getString(2));
			assertEquals(1, join.getJSONObject(4).getInt("accept"));
			waitFor(() -> service.isConnected() && service.mediaConnection.getType() == 2);
			// in a call the session turns the speakerphone on and says so (on the main thread)
			waitFor(() -> app.getString(R.string.toast_set_speakerphone_rms).equals(ShadowToast.getTextOfLatestToast()));
			service.disconnect();
			// After disconnect both the session flag and the media connection must be gone, the
			// connection back to null.
			waitFor(() -> !service.isConnected() && service.mediaConnection == null);
		}
	}

	@Test
	public void inviterCountsBusyAndRejectAndFailsWhenNoneIsLeft() throws Exception {
		try (DatagramSocket phoneB = phone("01022223333"); DatagramSocket phoneC = phone("01033334444")) {
			// One request asks both B and C for video.
			JSONObject share = new JSONObject().put("type", new JSONArray().put("video")).put("target",
					new JSONArray().put(new JSONObject().put("phone", "01022223333")).put(new JSONObject().put("phone", "01033334444")));
			service.eventDispatcher.onRmsMessage("SHARE", "REQUEST", share);
			waitFor(() -> service.clientSet.getClientsByStatus("requested").size() == 2);
			// B answers with accept 2 and is counted busy; the session stays up because C is still
			// asked.
			sendJoin(phoneB, "01022223333", 2);
			waitFor(() -> service.clientSet.getClientsByStatus("busy").size() == 1);
			assertTrue(service.isConnected());
			// C answers with accept 0 and is counted rejected.
			sendJoin(phoneC, "01033334444", 0);
			// no one left who accepted or is still asked: the share fails as rejected
			waitFor(() -> service.alertCode == 3401 && !service.isConnected());
			assertEquals(1, service.clientSet.getClientsByStatus("rejected").size());
		}
	}

	@Test
	public void connRepliesRegisterAgainReachThePeerOrFailWithTheirCode() throws Exception {
		// Turns off the relay-only path, so this share goes through conn to the server.
		RmsService.ALWAYS_USE_RELAY_SERVER = false;
		try (DatagramSocket phoneB = phone("01022223333")) {
			// Sent from B's socket but with ME as the sender number, so it is this phone's
			// registration that ends.
			send(phoneB, ME, "unReg", new JSONObject());
			waitFor(() -> !server.isRegistered(ME));
			// 3001 (not registered): the phone registers again and its conn is resent; 3301: pushed to the peer
			share("01022223333");
			waitFor(() -> server.isRegistered(ME) && service.clientSet.getClientsByStatus("requested").size() == 1);
			// STOP ends the first share; waiting for the notice to clear keeps its text from being
			// read as the second share's result.
			service.eventDispatcher.onRmsMessage("SHARE", "STOP", null);
			waitFor(() -> overlayText() == null);
			// 3002 (unknown number): the share fails with that code and the no-RMS message
			share("01099998888");
			waitFor(() -> service.alertCode == 3002 && app.getString(R.string.alertDlg_msg_noRms).equals(overlayText()));
		}
	}

	@Test
	public void relayInviteMarksAnUnknownNumberFailedAndGoesOnWithTheOthers() throws Exception {
		try (DatagramSocket phoneB = phone("01022223333")) {
			service.eventDispatcher.onRmsMessage("SHARE", "REQUEST", new JSONObject().put("type", new JSONArray().put("video")).put("target",
					new JSONArray().put(new JSONObject().put("phone", "01022223333")).put(new JSONObject().put("phone", "01099998888"))));
			// the relay room's connectRoom answer gives this phone its in-room id; 7302: the invite reached some
			waitFor(() -> service.clientSet.getClientsByStatus("failed").size() == 1
					&& service.clientSet.getClientsByStatus("requested").size() == 1 && service.isConnected()
					&& service.mediaConnection.getType() == 1);
		}
	}

	@Test
	public void serverThatIsSilentTimesOutAndOneThatAnswersNonsenseIsAServerError() throws Exception {
		RmsService.ALWAYS_USE_RELAY_SERVER = false;
		// A bare socket in place of the server: it receives the requests and answers only when the
		// test sends something.
		try (DatagramSocket fake = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			fake.setSoTimeout(10000);
			// Set directly on the service, so new requests go to the fake socket.
			service.serverPort = fake.getLocalPort();
			// no answer: the conn times out with 9004; an answer that is no message of the protocol: the server-error dialog
			share("01022223333");
			DatagramPacket request = new DatagramPacket(new byte[4096], 4096);
			fake.receive(request);
			// The source port of the first request tells its socket apart from the next share's.
			int first = request.getPort();
			// Allows up to 20 s, longer than the default 10 s, for the unanswered conn to time
			// out.
			waitFor(() -> service.alertCode == 9004 && app.getString(R.string.alertDlg_msg_noRms).equals(overlayText()), 20000);
			service.eventDispatcher.onRmsMessage("SHARE", "STOP", null);
			share("01022223333");
			// Skips anything still coming from the first request's port and anything that is not a
			// conn, so the reply answers the second share's own request.
			do {
				fake.receive(request);
			} while (request.getPort() == first || !new String(request.getData(), 0, request.getLength(), "UTF-8").contains("conn"));
			// 16 is the byte length of "<html>502</html>", sent back to the address the conn came
			// from.
			fake.send(new DatagramPacket("<html>502</html>".getBytes("UTF-8"), 16, request.getSocketAddress()));
			answerDialog(SessionEvent.RMS_SERVER_ERROR);
		}
	}

	@Test
	public void createAnsweredRoomExistsFailsWithItsCodeAndAsksToRemoveTheStoredRoom() throws Exception {
		try (DatagramSocket fake = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			fake.setSoTimeout(10000);
			service.serverPort = fake.getLocalPort();
			// A stored room id of 10007 and the fake's port in settings; removeRoom must later
			// carry that stored id.
			PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("roomid", 10007)
					.putString("server_port", Integer.toString(fake.getLocalPort())).commit();
			share("01022223333");
			DatagramPacket request = new DatagramPacket(new byte[4096], 4096);
			// Other requests are skipped until the create arrives.
			do {
				fake.receive(request);
			} while (!"create".equals(new JSONArray(new String(request.getData(), 0, request.getLength(), "UTF-8")).getString(2)));
			// Answers the create as the server would: a "res" for ME with rescode 11102.
			byte[] answer = new JSONArray().put(ME).put("").put("create").put("res").put(new JSONObject().put("rescode", 11102))
					.toString().getBytes("UTF-8");
			fake.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
			JSONArray removeRoom;
			// The app then sends removeRoom; anything sent before it is skipped.
			do {
				fake.receive(request);
				removeRoom = new JSONArray(new String(request.getData(), 0, request.getLength(), "UTF-8"));
			} while (!"removeRoom".equals(removeRoom.getString(2)));
			assertEquals(10007, removeRoom.getJSONObject(4).getInt("roomId"));
			waitFor(() -> service.alertCode == 11102 && !service.isConnected());
		}
	}

	@Test
	public void hostInvitesAnotherUserToTheRunningRoomAndRemovesHim() throws Exception {
		try (DatagramSocket phoneB = phone("01022223333"); DatagramSocket phoneC = phone("01033334444");
				Socket pushC = pushLink("01033334444")) {
			// Each line on C's push link is one pushed message; readLine waits up to the link's 10
			// s timeout.
			BufferedReader pushed = new BufferedReader(new InputStreamReader(pushC.getInputStream(), "UTF-8"));
			share("01022223333");
			waitFor(() -> service.isConnected() && service.clientSet.getClientsByStatus("requested").size() == 1);
			// no audio hook: the asked phone is offered the video alone
			assertEquals("[video]", ((Device) service.clientSet.getClientsByStatus("requested").get(0)).options.toString());
			JSONObject c = new JSONObject().put("target", new JSONArray().put(new JSONObject().put("phone", "01033334444")));
			service.eventDispatcher.onRmsMessage("SHARE", "ADDUSER", c);
			// ADDUSER pushes an invite to C through the server.
			assertEquals("invite", new JSONArray(pushed.readLine()).getString(2));
			waitFor(() -> service.clientSet.getClientsByStatus("requested").size() == 2);
			// DELUSER tells C through a udm whose body contains STOP.
			service.eventDispatcher.onRmsMessage("SHARE", "DELUSER", c);
			JSONArray udm = new JSONArray(pushed.readLine());
			assertEquals("udm", udm.getString(2));
			assertTrue(udm.getJSONObject(4).toString(), udm.getJSONObject(4).toString().contains("STOP"));
		}
	}

	@Test
	public void wifiLostInASessionAsksToGoOnOverLteAndReconnectsToTheCallPeer() throws Exception {
		// The ssdp address and port point at loopback before the network is set.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ssdp_address", "127.0.0.1").putString("ssdp_port", "9").commit();
		network(true);
		// B's push link is read in the background from the start, so every invite pushed to B is
		// kept, in order.
		List<String> pushed = pushes("01022223333");
		try (DatagramSocket phoneB = phone("01022223333")) {
			// in a call on Wi-Fi: the server is asked whether the peer can share (available)
			call("01022223333");
			// host() runs inside the condition, so whatever the call starts is built while
			// waiting.
			waitFor(() -> host() && service.isConnectionAvailable());
			service.startConnection();
			waitFor(() -> pushed.size() == 1);
			JSONObject invite = new JSONArray(pushed.get(0)).getJSONObject(4);
			// The first room's member link is kept as old, so the test can close it after seeing
			// what B heard.
			RtpConnection old = new RtpConnection(new Socket("127.0.0.1", server.getRelayPort()));
			List<String> heard = new CopyOnWriteArrayList<>();
			joinRoom(old, "01022223333", invite.getInt("roomId"), invite.getString("key"), heard);
			waitFor(() -> service.isConnected() && service.clientSet.getClientsByStatus("accepted").size() == 1);
			// Wi-Fi goes, LTE stays: asked to go on over LTE; yes leaves the old room and asks the peer again
			network(false);
			answerDialog(SessionEvent.WIFI_TO_LTE);
			// B as a phone is: told why (4003) it leaves at once and is free; when it sees the host gone first
			// (the relay's 2613, within its reaction time), it is still closing and answers the new invite busy
			waitFor(() -> heard.contains("DISCONNECT 4003") || heard.stream().anyMatch(h -> h.contains("2613")));
			// A short pause, so a 2613 that arrives just after the DISCONNECT is still counted.
			Thread.sleep(100);
			boolean free = heard.stream().noneMatch(h -> h.contains("2613"));
			old.close();
			// The second push is the new invite, with a new room id and key.
			waitFor(() -> host() && pushed.size() == 2);
			JSONObject again = new JSONArray(pushed.get(1)).getJSONObject(4);
			// B's answer follows what it heard: accept 1 when free, 2 (busy) otherwise.
			sendJoin(phoneB, "01022223333", free ? 1 : 2);
			joinRoom("01022223333", again.getInt("roomId"), again.getString("key"), new ArrayList<>());
			// The stored roomid must have moved to the new room.
			waitFor(() -> service.isConnected() && service.clientSet.getClientsByStatus("accepted").size() == 1
					&& PreferenceManager.getDefaultSharedPreferences(app).getInt("roomid", 0) == again.getInt("roomId"));
			// what the old room's end left behind closes nothing of the new one
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertTrue(service.isConnected());
		}
	}

	@Test
	public void aShareRequestWithoutATypeIsDropped() throws Exception {
		// The request names a target but no type.
		service.eventDispatcher.onRmsMessage("SHARE", "REQUEST",
				new JSONObject().put("target", new JSONArray().put(new JSONObject().put("phone", "01022223333"))));
		// Checked right after the call, without turning the looper.
		assertTrue(!service.isConnected() && !service.sharing);
	}

	@Test
	public void aCallEndedBeforeTheAvailabilityCheckEndsItsPolling() throws Exception {
		network(true);
		// The call rings and is answered on Wi-Fi, and host() builds what it started. The idle
		// state then ends the call, host() runs again, and two seconds of looper time pass before
		// the flag is read.
		call("01022223333");
		host();
		app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		shadowOf(Looper.getMainLooper()).idle();
		host();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// no availability check is started for the ended call
		assertTrue(((DefaultCallStateManager) service.callStateManager).checkAvailable);
	}

	@Test
	public void iconInACallPassesTheConsentGatesAndASecondStartSkipsTheTickedNotices() throws Exception {
		// LTE alone: Wi-Fi is down from the start.
		network(false);
		try (DatagramSocket phoneB = phone("01022223333")) {
			// on LTE in a call the peer may share: the first-run notice tells of the icon
			call("01022223333");
			// true ticks the first-run notice's don't-show-again box before it is answered.
			answerDialog(SessionEvent.FIRST_EXECUTE, true);
			// the icon: the user agreement, then the data-charge notice (not on Wi-Fi), then the viewer's sound notice
			service.onRmsIconSelected();
			agree();
			answerDialog(SessionEvent.LTE_CHARGE, true);
			answerDialog(SessionEvent.VIEWER_AUDIO, true);
			waitFor(() -> service.isConnected() && service.clientSet.getClientsByStatus("requested").size() == 1);
			service.disconnect();
			waitFor(() -> !service.isConnected() && service.mediaConnection == null);
			// Second start: the notices were ticked, so no dialog is asked for, and the session
			// connects with the dialog type at UNKNOWN.
			service.onRmsIconSelected();
			waitFor(() -> host() && service.isConnected() && service.getAlertDialogType() == SessionEvent.UNKNOWN);
			// "first excute" is 0 once ticked; 1 is only the default used when the key is missing.
			assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("first excute", 1));
		}
	}

	@Test
	public void hostSendsAMessageAndAChannelChangeToTheRoomAndAMessageThroughTheServer() throws Exception {
		try (DatagramSocket phoneB = phone("01022223333"); Socket pushB = pushLink("01022223333")) {
			BufferedReader pushed = new BufferedReader(new InputStreamReader(pushB.getInputStream(), "UTF-8"));
			share("01022223333");
			// The first line pushed to B is the invite; its body gives the room id and key for B's
			// room member.
			JSONObject invite = new JSONArray(pushed.readLine()).getJSONObject(4);
			List<String> heard = new CopyOnWriteArrayList<>();
			joinRoom("01022223333", invite.getInt("roomId"), invite.getString("key"), heard);
			waitFor(() -> service.clientSet.getClientsByStatus("accepted").size() == 1);
			JSONObject message = new JSONObject().put("message", "hello").put("type", "rms")
					.put("target", new JSONArray().put(new JSONObject().put("phone", "01022223333")));
			service.eventDispatcher.onRmsMessage("SHARE", "SENDMESSAGE", message);
			service.eventDispatcher.onRmsMessage("SHARE", "CHANGECHANNEL", new JSONObject().put("type", new JSONArray().put("sketch")));
			// B's member hears SENDMESSAGE followed by the message object's text, and also a
			// CHANGECHANNEL line.
			waitFor(() -> heard.contains("SENDMESSAGE " + message) && heard.stream().anyMatch(h -> h.startsWith("CHANGECHANNEL ")));
			// UDM: through the server to the phone's push link
			service.eventDispatcher.onRmsMessage("UDM", "REQUEST", message);
			// The same message sent as a UDM arrives on B's push link, with hello in msg.
			JSONArray udm = new JSONArray(pushed.readLine());
			assertEquals("udm", udm.getString(2));
			assertEquals("hello", udm.getJSONObject(4).getString("msg"));
		}
	}

	@Test
	public void removedMemberLeavingEndsOnlyItsPartAndTheOthersStayInTheSession() throws Exception {
		try (DatagramSocket phoneB = phone("01022223333"); DatagramSocket phoneC = phone("01033334444");
				Socket pushB = pushLink("01022223333"); Socket pushC = pushLink("01033334444")) {
			BufferedReader pushedB = new BufferedReader(new InputStreamReader(pushB.getInputStream(), "UTF-8"));
			BufferedReader pushedC = new BufferedReader(new InputStreamReader(pushC.getInputStream(), "UTF-8"));
			// the host is driven by an agent app
			PackageInfo agent = new PackageInfo();
			agent.packageName = "com.uplus.ipagent";
			shadowOf(app.getPackageManager()).installPackage(agent);
			// AGENTMODE SET comes after the package is installed, so the agent is present when the
			// mode is set.
			service.eventDispatcher.onRmsMessage("AGENTMODE", "SET", null);
			share("01022223333");
			JSONObject invite = new JSONArray(pushedB.readLine()).getJSONObject(4);
			List<String> heardB = new CopyOnWriteArrayList<>();
			MediaChannel memberB = joinRoom("01022223333", invite.getInt("roomId"), invite.getString("key"), heardB);
			waitFor(() -> service.clientSet.getClientsByStatus("accepted").size() == 1);
			JSONObject c = new JSONObject().put("target", new JSONArray().put(new JSONObject().put("phone", "01033334444")));
			service.eventDispatcher.onRmsMessage("SHARE", "ADDUSER", c);
			assertEquals("invite", new JSONArray(pushedC.readLine()).getString(2));
			// C joins the same room with the id and key from B's invite.
			MediaChannel memberC = joinRoom("01033334444", invite.getInt("roomId"), invite.getString("key"), new ArrayList<>());
			waitFor(() -> service.clientSet.getClientsByStatus("accepted").size() == 2);
			// both take the shared screen: the room keeps the one channel that the first accept opened
			Phone.peerSends(memberB, "VIDEORX ACCEPT", 1);
			waitFor(() -> service.isChannelConnected("VIDEOTX"));
			MediaChannel screen = service.channels.get("VIDEOTX");
			Phone.peerSends(memberC, "VIDEORX ACCEPT", 1);
			// The log shows when the host has read both accepts.
			waitFor(() -> ShadowLog.getLogs().stream().filter(l -> l.msg.equals("<= VIDEORX ACCEPT")).count() == 2);
			assertSame(screen, service.channels.get("VIDEOTX"));
			service.eventDispatcher.onRmsMessage("SHARE", "DELUSER", c);
			assertTrue(pushedC.readLine().contains("STOP"));
			// C leaves as the app does on that udm: DISCONNECT 0 to the host, then out of the room
			Phone.peerSends(memberC, "DISCONNECT 0", 1);
			Phone.peerSends(memberC, RoomMessage.buildDisconnectRoom("01033334444"), 0);
			// B hearing 2622 and the host logging DISCONNECT 0 both mark C's leaving; the second
			// of idling then lets later events run.
			waitFor(() -> heardB.stream().anyMatch(h -> h.contains("2622")) && logged("<= DISCONNECT 0"));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			// C is off the host's list; the host stays in session with B, without the "other party ended" notice
			assertTrue(service.clientSet.getDeviceByCtn("01033334444") == null && service.isConnected()
					&& service.getAlertDialogType() != SessionEvent.DISCONNECTED_BY_PEER);
			// The log confirms the host handled C's disconnect, and no NullPointerException may
			// have been logged.
			waitFor(() -> logged("01033334444: => SC_SUBSCRIBER_DISCONNECT"));
			assertTrue(!logged("java.lang.NullPointerException"));
			// A message to the room must still reach B.
			service.eventDispatcher.onRmsMessage("SHARE", "SENDMESSAGE", new JSONObject().put("message", "still here"));
			waitFor(() -> heardB.stream().anyMatch(h -> h.contains("still here")));
		}
	}

	/** A room member on the relay's TCP link, through the app's own link and framing; what it hears goes to heard. */
	MediaChannel joinRoom(String ctn, int roomId, String key, List<String> heard) throws Exception {
		// Each member gets its own new TCP link to the relay port.
		return joinRoom(new RtpConnection(new Socket("127.0.0.1", server.getRelayPort())), ctn, roomId, key, heard);
	}

	MediaChannel joinRoom(RtpConnection link, String ctn, int roomId, String key, List<String> heard) throws Exception {
		// Room id and key are set before startRtp. The member then sends connectRoom for ctn and
		// is returned for later messages, while what it hears goes into heard.
		link.setRoom(roomId, key);
		link.startRtp();
		MediaChannel member = Phone.peerCommands(link, heard);
		Phone.peerSends(member, RoomMessage.buildConnectRoom(ctn, roomId, key, false, (byte) 0, null), 0);
		return member;
	}

	/** Whether the app has logged a line that starts with this text. */
	boolean logged(String start) {
		// Matches by prefix against every log line of the test so far.
		return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith(start));
	}

	Socket pushLink(String ctn) throws Exception {
		Socket push = new Socket("127.0.0.1", server.getPort());
		push.setSoTimeout(10000);
		// The line "HELLO <number>" names the phone that owns the push link; reads on it wait up
		// to 10 s.
		push.getOutputStream().write(("HELLO " + ctn + "\n").getBytes("UTF-8"));
		return push;
	}

	/** The phone's push link to the server: the messages pushed to it. */
	List<String> pushes(String ctn) throws Exception {
		Socket link = pushLink(ctn);
		// No timeout here: the background reader waits until the link closes. The daemon thread
		// does not keep the JVM running, and the copy-on-write list lets the test read while the
		// thread adds.
		link.setSoTimeout(0);
		BufferedReader in = new BufferedReader(new InputStreamReader(link.getInputStream(), "UTF-8"));
		List<String> pushed = new CopyOnWriteArrayList<>();
		Thread reader = new Thread(() -> in.lines().forEach(pushed::add));
		reader.setDaemon(true);
		reader.start();
		return pushed;
	}

	void share(String ctn) throws Exception {
		// Sends the SHARE REQUEST whose payload buildVideoAudioPayload makes for the one number.
		service.eventDispatcher.onRmsMessage("SHARE", "REQUEST", RmsMessageHandler.buildVideoAudioPayload(ctn));
	}

	String overlayText() {
		// The first window-manager view that contains tvCustomToast gives the text; null means no
		// such overlay is shown.
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			TextView text = view.findViewById(R.id.tvCustomToast);
			if (text != null) {
				return text.getText().toString();
			}
		}
		return null;
	}

	void network(boolean wifi) {
		// The shadowed networks change first, then the broadcast, so receivers see the new state.
		PhoneRun.network(app, wifi ? "wifi" : "lte");
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** A call with that number rings and is answered. */
	void call(String ctn) {
		// The looper is drained after each state, so the app handles the ringing before the call
		// is answered.
		for (String state : new String[] { TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK }) {
			app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, state)
					.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, ctn));
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	void sendJoin(DatagramSocket phone, String ctn, int accept) throws Exception {
		// The join names ME as destination, with an empty uuid and relay mode. The server's join
		// answer is read and checked so it does not stay queued for a later receive.
		send(phone, ctn, "join", new JSONObject().put("dstctn", ME).put("dstuuid", "").put("accept", accept).put("mode", "relay"));
		assertEquals("join", receive(phone).getString(2));
	}

	DatagramSocket phone(String ctn) throws Exception {
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		socket.setSoTimeout(10000);
		// Registering is a request, so the server's answer is read off the socket before the
		// socket is returned.
		request(socket, ctn, "reg", new JSONObject().put("pushId", ctn).put("netType", 1));
		return socket;
	}

	JSONObject request(DatagramSocket socket, String ctn, String work, JSONObject body) throws Exception {
		send(socket, ctn, work, body);
		// Only the answer's body at index 4 is returned; the rest is not checked.
		return receive(socket).getJSONObject(4);
	}

	void send(DatagramSocket socket, String ctn, String work, JSONObject body) throws Exception {
		// send(s, "01022223333", "join", body) sends ["01022223333","","join","req",{...}] to the
		// server's port.
		byte[] data = new JSONArray().put(ctn).put("").put(work).put("req").put(body).toString().getBytes("UTF-8");
		socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), server.getPort()));
	}

	JSONArray receive(DatagramSocket socket) throws Exception {
		// A reply longer than 4096 bytes would be cut; receive waits up to the socket's timeout.
		DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
		socket.receive(packet);
		return new JSONArray(new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
	}

	void answerDialog(SessionEvent type) throws Exception {
		answerDialog(type, false);
	}

	/** Waits for that dialog and answers yes, after ticking its "don't show again" when asked to. */
	void answerDialog(SessionEvent type, boolean dontShowAgain) throws Exception {
		// The dialog must be both the service's current type and the latest AlertDialog showing.
		// host() runs in every check, so the dialog's activity gets built.
		waitFor(() -> host() && service.getAlertDialogType() == type && ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		if (dontShowAgain) {
			((CheckBox) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.alert_cb1)).setChecked(true);
		}
		// The most recently started RmsAlertDialog of that type, taken before the click; get fails
		// if none was started.
		Activity shown = activities.stream().filter(a -> a instanceof RmsAlertDialog && ((RmsAlertDialog) a).getEventType() == type)
				.reduce((first, last) -> last).get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling after the click lets the answer reach the activity before isFinishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		// the answered dialog's activity ends with it
		assertTrue(shown.isFinishing());
	}

	/** The user agreement: all three boxes, then OK. */
	void agree() throws Exception {
		// host() runs inside the wait, so the agreement activity is built when the app asks for
		// it.
		waitFor(() -> host() && agreement() != null);
		Activity agreement = agreement();
		for (int id : new int[] { R.id.alert_cb1, R.id.alert_cb2, R.id.alert_cb3 }) {
			((CheckBox) agreement.findViewById(id)).setChecked(true);
		}
		agreement.findViewById(R.id.btnOK).performClick();
		assertTrue(agreement.isFinishing());
		// 0 after agreeing; 1 is only the default when the key is missing.
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("user agreement", 1));
	}

	Activity agreement() {
		// The first unfinished activity with an OK button is taken as the agreement; null when
		// there is none.
		for (Activity activity : activities) {
			if (!activity.isFinishing() && activity.findViewById(R.id.btnOK) != null) {
				return activity;
			}
		}
		return null;
	}

	/** Android's part between two looper turns: start what the app asked to start. Always true. */
	boolean host() throws Exception {
		// Returns true so it can sit first in a waitFor condition. Unlike PhoneRun.hostStep, it
		// builds every activity intent and never closes finished activities.
		ShadowApplication host = shadowOf(app);
		Intent intent;
		while ((intent = host.getNextStartedService()) != null) {
			// Same rule as PhoneRun: no component or RmsService goes to the running instance, and
			// any other service is built anew for each intent.
			if (intent.getComponent() == null || intent.getComponent().getClassName().equals(RmsService.class.getName())) {
				service.onStartCommand(intent, 0, 1);
			} else {
				Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
						.create().startCommand(0, 1);
			}
		}
		while ((intent = host.getNextStartedActivity()) != null) {
			activities.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
					intent).setup().get());
		}
		return true;
	}

	void waitFor(Callable<Boolean> done) throws Exception {
		// Ten seconds unless the caller gives a limit.
		waitFor(done, 10000);
	}

	void waitFor(Callable<Boolean> done, long millis) throws Exception {
		// The deadline is fixed before the first check. Each failed check asserts that time
		// remains, then moves the looper 50 ms and sleeps 50 ms, so a 10000 ms wait gives at most
		// about 200 turns.
		long end = java.time.Instant.now().toEpochMilli() + millis;
		while (!done.call()) {
			assertTrue("timed out", java.time.Instant.now().toEpochMilli() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}
}
