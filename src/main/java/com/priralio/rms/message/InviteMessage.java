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
	 * A HashSet of Device, which compares only ctn and uuid. A repeated pair is dropped and the
	 * first one added is kept. This is why the host entry keeps status "host".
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
	 * Expects an array with ctn at 0, uuid at 1, message type at 2 and an options object at 4.
	 * Index 3 is never read. A missing index or a required key throws JSONException.
	 */
	public InviteMessage(String paramString) throws JSONException {
		rawJson = paramString;
		JSONArray localJSONArray = new JSONArray(paramString);
		this.remoteCtn = localJSONArray.getString(0);
		this.uuid = localJSONArray.getString(1);
		JSONObject localJSONObject = localJSONArray.getJSONObject(4);
		this.options = MessageBuilder.parseTypeList(localJSONObject);
		// Optional. Stays 0 when absent.
		if (localJSONObject.has("requestedFrom"))
			this.requestedFrom = localJSONObject.getInt("requestedFrom");
		// The sender is always added first, with cid 1 and status "host".
		this.devices.add(new Device(this.remoteCtn, this.uuid, 1, "host",
				MessageBuilder.parseTypeList(localJSONObject)));
		// Only "invite" reads the room fields. Any other type must carry dstctn and dstuuid, and
		// that peer is added with cid 2.
		if ("invite".equals(localJSONArray.getString(2))) {
			this.isInvite = true;
			parseInvite(localJSONObject);
		} else {
			String str1 = localJSONObject.getString("dstctn");
			String str2 = localJSONObject.getString("dstuuid");
			this.devices.add(new Device(str1, str2, 2, "requested",
					MessageBuilder.parseTypeList(localJSONObject)));
		}
	}

	private static void logInvite(String paramString) {
		SafeLog.debug(TAG, String.format("InviteMessage %s",
				new Object[] { paramString }));
	}

	private void parseInvite(JSONObject paramJSONObject)
			throws JSONException {
		// roomId, key, ip and port are required. autoAccept is optional and defaults to 0.
		this.roomId = paramJSONObject.getInt("roomId");
		this.key = paramJSONObject.getString("key");
		this.ip = paramJSONObject.getString("ip");
		this.port = paramJSONObject.getInt("port");
		if (paramJSONObject.has("autoAccept"))
			this.autoAccept = paramJSONObject.getInt("autoAccept");
		else
			this.autoAccept = 0;
		// Both lists are optional and their entries get cid 0. Every entry's options come from the
		// outer object, not from the entry itself.
		if (paramJSONObject.has("dstctnList")) {
			JSONArray localJSONArray = paramJSONObject
					.getJSONArray("dstctnList");
			for (int i = 0; i < localJSONArray.length(); i++) {
				String str1 = localJSONArray.getJSONObject(i).getString(
						"dstctn");
				String str2 = localJSONArray.getJSONObject(i)
						.getString("dstuuid");
				logInvite("onInvite : [" + str1 + ", " + str2 + "]");
				Device localDevice = new Device(str1, str2, 0, "requested",
						MessageBuilder.parseTypeList(paramJSONObject));
				this.devices.add(localDevice);
			}
		}
		if (paramJSONObject.has("roomctnList")) {
			JSONArray localJSONArray = paramJSONObject
					.getJSONArray("roomctnList");
			for (int i = 0; i < localJSONArray.length(); i++) {
				String str1 = localJSONArray.getJSONObject(i)
						.getString("ctn");
				String str2 = localJSONArray.getJSONObject(i).getString("uuid");
				String str3 = localJSONArray.getJSONObject(i).getString(
						"status");
				logInvite("onInvite : [" + str1 + ", " + str2 + ", " + str3
						+ "]");
				Device localDevice = new Device(str1, str2, 0, str3,
						MessageBuilder.parseTypeList(paramJSONObject));
				this.devices.add(localDevice);
			}
		}
	}

	public final String getCtn() {
		return this.remoteCtn;
	}
}
