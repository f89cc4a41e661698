/*
 * Checks that each RmsBase builder produces the protocol's JSON array, with the work code as the
 * third element and the arguments in the body object as the fifth. The service is created first
 * and the messenger from RmsBase.create afterwards. parse asserts the work code and hands back the
 * array, so each check can read the body's fields.
 */
package com.priralio.rms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.priralio.rms.message.Device;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtocolMessengerTest {

	/**
	 * The message must parse as a JSON array, or JSONException ends the test. Index 2 holds the
	 * work code, and index 4, which callers read, holds the body.
	 */
	private static JSONArray parse(String message, String workCode) throws Exception {
		JSONArray array = new JSONArray(message);
		assertEquals(workCode, array.getString(2));
		return array;
	}

	/**
	 * Each RmsBase builder, called as its request task calls it, must give the message that
	 * MessageBuilder makes for that task's work code, with the arguments in their fields.
	 */
	@Test
	public void eachBuilderMakesTheMessageOfItsWorkCode() throws Exception {
		Install.grantManifestPermissions();
		// The service is created before RmsBase.create is called, and the test keeps that order.
		Robolectric.buildService(RmsService.class).create();
		RmsBase messenger = RmsBase.create();
		ArrayList<Device> peers = new ArrayList<Device>();
		peers.add(new Device("01022223333"));

		// RegisterMessage / StartupThread (type 0)
		assertEquals(0, messenger.getMessageType(messenger.buildRegister()));
		// StatusQueryThread
		parse(messenger.buildUnregister(), "unReg");
		// HeartbeatMessage (type 2)
		parse(messenger.buildKeep(), "keep");
		// SequenceTask (type 11): population
		assertEquals(3, parse(messenger.buildCreate(3), "create").getJSONObject(4).getInt("population"));
		// InviteTask (type 12): roomId, key, ip, port, devices, autoAccept
		JSONObject invite = parse(messenger.buildInviteMessage(7, "k", "127.0.0.1", 5000, peers, 1), "invite").getJSONObject(4);
		assertEquals(7, invite.getInt("roomId"));
		assertEquals("k", invite.getString("key"));
		assertEquals("127.0.0.1", invite.getString("ip"));
		assertEquals(5000, invite.getInt("port"));
		assertEquals(1, invite.getInt("autoAccept"));
		// Peers go out as dstctnList, an array of objects that each hold one dstctn number.
		assertEquals("01022223333", invite.getJSONArray("dstctnList").getJSONObject(0).getString("dstctn"));
		// DeviceInfoMessage (type 3): callee
		assertEquals("01022223333", parse(messenger.buildConnect("01022223333", 32100), "conn").getJSONObject(4).getString("dstctn"));
		// UdmMessage / SendRequestThread (type 7): type, msg
		JSONObject udm = parse(messenger.buildDirectMessage(peers, "rms", "hello"), "udm").getJSONObject(4);
		assertEquals("rms", udm.getString("type"));
		assertEquals("hello", udm.getString("msg"));
		// StatusMessage (type 9)
		JSONArray p2pInfo = new JSONArray().put(new JSONObject().put("ip", "127.0.0.2"));
		// Compared as JSON text, so the p2pInfo array must come back with the same entries in the
		// same order.
		assertEquals(p2pInfo.toString(), parse(messenger.buildQos(p2pInfo), "qos").getJSONObject(4).getJSONArray("p2pInfo").toString());
		// FinishMessageTask (type 6)
		assertEquals(4010, parse(messenger.buildFinishMessage(new JSONObject().put("p2pstatus", 4010)), "fin").getJSONObject(4).getInt("p2pstatus"));
		// AvailabilityCheckThread (type 10)
		assertEquals("01011112222", parse(messenger.buildAvailable("01011112222"), "available").getJSONObject(4).getString("dstctn"));
		// RoomJoinReplyHandler after 11102
		assertEquals(10001, parse(messenger.buildRemoveRoom(10001), "removeRoom").getJSONObject(4).getInt("roomId"));
		// JoinRequest / JoinDeclineThread, JoinAcceptHandler
		assertEquals(2, parse(messenger.buildJoin("01022223333", "", 2, true), "join").getJSONObject(4).getInt("accept"));
		// Only the presence of PrivateAddr is checked, not its value.
		assertTrue(parse(messenger.buildJoinWithAddresses("01022223333", "", 1, true, 32100, false), "join").getJSONObject(4).has("PrivateAddr"));
	}
}
