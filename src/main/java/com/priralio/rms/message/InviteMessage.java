/*
 * Parses an incoming JSON array message into the sender's ctn and uuid, an options list and a set
 * of Devices. Element 0 is the sender ctn, element 1 its uuid, element 2 the message type and
 * element 4 a body object. The sender is always added as a "host" device with cid 1. An "invite"
 * type also yields the room id, key, ip, port and the invited and room members; any other type
 * adds one "requested" destination device with cid 2.
 */
package com.priralio.rms.message;

import com.priralio.rms.SafeLog;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InviteMessage {
	static String TAG = "RMS";
	/**
	 * HashSet relies on Device.equals, so a later device with the same ctn and uuid as an earlier
	 * one is dropped, and the first entry, such as the host, keeps its cid and status.
	 */
	public HashSet devices = new HashSet();
	public String rawJson;
	int roomId;
	String key;
	String ip;
	int port;
	public String uuid;
	public String remoteCtn;
	public ArrayList options;
	public int autoAccept;
	private boolean ready = false;
	public boolean isInvite = false;
	public int requestedFrom = 0;

	/**
	 * Throws JSONException when a required element or key is missing.
	 */
	public InviteMessage(String json) throws JSONException {
		rawJson = json;
		JSONArray message = new JSONArray(json);
		this.remoteCtn = message.getString(0);
		this.uuid = message.getString(1);
		JSONObject body = message.getJSONObject(4);
		this.options = MessageBuilder.parseTypeList(body);
		if (body.has("requestedFrom"))
			this.requestedFrom = body.getInt("requestedFrom");
		this.devices.add(new Device(this.remoteCtn, this.uuid, 1, "host",
				MessageBuilder.parseTypeList(body)));
		if ("invite".equals(message.getString(2))) {
			this.isInvite = true;
			parseInvite(body);
		} else {
			String dstCtn = body.getString("dstctn");
			String dstUuid = body.getString("dstuuid");
			this.devices.add(new Device(dstCtn, dstUuid, 2, "requested",
					MessageBuilder.parseTypeList(body)));
		}
	}

	private static void logInvite(String msg) {
		SafeLog.debug(TAG, String.format("InviteMessage %s",
				new Object[] { msg }));
	}

	private void parseInvite(JSONObject body)
			throws JSONException {
		this.roomId = body.getInt("roomId");
		this.key = body.getString("key");
		this.ip = body.getString("ip");
		this.port = body.getInt("port");
		// autoAccept and requestedFrom are optional and default to 0, while roomId, key, ip and
		// port are required.
		if (body.has("autoAccept"))
			this.autoAccept = body.getInt("autoAccept");
		else
			this.autoAccept = 0;
		if (body.has("dstctnList")) {
			JSONArray list = body
					.getJSONArray("dstctnList");
			for (int i = 0; i < list.length(); i++) {
				String ctn = list.getJSONObject(i).getString(
						"dstctn");
				String uuid = list.getJSONObject(i)
						.getString("dstuuid");
				logInvite("onInvite : [" + ctn + ", " + uuid + "]");
				// Each listed device gets options parsed from the whole body, not from its own
				// list entry.
				Device device = new Device(ctn, uuid, 0, "requested",
						MessageBuilder.parseTypeList(body));
				this.devices.add(device);
			}
		}
		if (body.has("roomctnList")) {
			JSONArray list = body
					.getJSONArray("roomctnList");
			for (int i = 0; i < list.length(); i++) {
				String ctn = list.getJSONObject(i)
						.getString("ctn");
				String uuid = list.getJSONObject(i).getString("uuid");
				String status = list.getJSONObject(i).getString(
						"status");
				logInvite("onInvite : [" + ctn + ", " + uuid + ", " + status
						+ "]");
				Device device = new Device(ctn, uuid, 0, status,
						MessageBuilder.parseTypeList(body));
				this.devices.add(device);
			}
		}
	}

	public final String getCtn() {
		return this.remoteCtn;
	}
}
