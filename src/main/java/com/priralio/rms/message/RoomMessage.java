package com.priralio.rms.message;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 방 관련 명령 메시지를 생성한다.
 */
final public class RoomMessage {

	/**
	 * 명령에 대응하는 값을 반환한다.
	 *
	 * @param op 명령
	 * @return 값
	 */
	public static int opcodeOf(String op) {
		// The values do not follow the order of the checks: roomStatus is 5 and changeService is
		// 4. Unknown or null names give -1.
		if ("connectRoom".equals(op)) return 0x0000;
		if ("disconnectRoom".equals(op)) return 0x0001;
		if ("leaveRoom".equals(op)) return 0x0002;
		if ("forceLeaveRoom".equals(op)) return 0x0003;
		if ("roomStatus".equals(op)) return 0x0005;
		if ("changeService".equals(op)) return 0x0004;
		if ("keepAlive".equals(op)) return 0x0006;
		return -1;
	}

	/**
	 * 유지 메시지를 생성한다.
	 *
	 * @return JSON 문자열
	 */
	public static String buildKeepAlive() throws JSONException {
		JSONObject o = new JSONObject()
				.put("period", 5000);
		return wrapRequest("keepAlive", o);
	}

	/**
	 * The raw map is keyed by boxed Integer. codeName's int argument autoboxes to Integer, so
	 * lookups match. Some stored names keep a trailing tab or space, and they are returned as is.
	 */
	private static final Map codeNames;
	static {
		codeNames = new HashMap();
		codeNames.put(0x0a34, "SC_PROVIDER_DISCONNECT");
		codeNames.put(0x0a35, "SC_PROVIDER_ERROR");
		codeNames.put(0x0a3d, "SC_SUBSCRIBER_CONNECT");
		codeNames.put(0x0a3e, "SC_SUBSCRIBER_DISCONNECT");
		codeNames.put(0x0a3f, "SC_SUBSCRIBER_ERROR");
		codeNames.put(0x0a46, "SC_CHANGE_SERVICEMASK");
		codeNames.put(0x03e9, "RES_CONNECT_ROOM_NO_ROOMID\t");
		codeNames.put(0x03ea, "RES_CONNECT_ROOM_INVALID_ROOM_INFO ");
		codeNames.put(0x03eb, "RES_CONNECT_ROOM_MISMATCH_ROLE ");
	}

	/**
	 * 응답 코드에 대응하는 이름을 반환한다.
	 *
	 * @param code 응답 코드
	 * @return 이름
	 */
	public static String codeName(int code) {
		String name = (String) codeNames.get(code);
		return (name == null ? "unknown" : name);
	}

	/**
	 * 서비스 설명을 갱신하는 메시지를 생성한다.
	 *
	 * @param myCtn 요청자의 CTN
	 * @param mask 방 안의 클라이언트 ID (0 이하이면 생략)
	 * @param serviceId 서비스 마스크
	 * @param serviceMeta 서비스 설명
	 */
	public static String buildChangeService(String myCtn, byte mask, byte serviceId, String serviceMeta)
			throws JSONException {
		JSONObject o = new JSONObject();
		o.put("clientCTN", myCtn);
		o.put("clientUUID", ""); // CONST
		// mask is a signed byte. 0 and any value from 0x80 to 0xFF (for example (byte)0x80 ==
		// -128) fail this test, so the ID is omitted.
		if (mask > 0x00) o.put("inRoomClientID", mask);
		// The byte widens to int, so the mask is sent as a number from -128 to 127.
		o.put("serviceMask", serviceId);
		if (serviceMeta != null) o.put("serviceInfo", serviceMeta);

		return wrapRequest("changeService", o);
	}

	/**
	 * 방에 접속하는 메시지를 생성한다.
	 *
	 * @param myCtn 요청자의 CTN
	 * @param roomId 방 식별자
	 * @param roomKey 키
	 * @param isProvider 역할, 서비스 제공자인지 아닌지(true or false)
	 * @param serviceId 서비스 마스크
	 * @param serviceMeta 서비스 설명
	 * @return [ <cmd>, <"req">, <data> ] 형태의 JSONArray 문자열
	 */
	public static String buildConnectRoom(String myCtn, int roomId, String roomKey,
			boolean isProvider, byte serviceId, String serviceMeta)
			throws JSONException {
		JSONObject o = new JSONObject();
		o.put("clientCTN", myCtn);
		o.put("clientUUID", ""); // CONST
		o.put("roomID", roomId);
		o.put("roomKey", roomKey);
		o.put("role", isProvider ? "provider" : "subscriber");
		// serviceMask and serviceInfo are sent only for the provider role. A subscriber sends role
		// only.
		if (isProvider) {
			o.put("serviceMask", serviceId);
			if (serviceMeta != null) o.put("serviceInfo", serviceMeta);
		}
		return wrapRequest("connectRoom", o);
	}

	/**
	 * 요청 메시지를 감싼다.
	 *
	 * @param cmd 실행할 명령
	 * @param data 데이터 오브젝트
	 * @return [ <cmd>, <"req">, <data> ] 형태의 JSONArray 문자열
	 */
	private static String wrapRequest(String cmd, JSONObject data) {
		// Room commands use a three-element array without the CTN, not the five-element envelope
		// of MessageBuilder.
		return new JSONArray()
				.put(cmd)
				.put("req")
				.put(data)
				.toString();
	}

	/**
	 * 응답 메시지를 감싼다.
	 */
	public static String buildResponse(String cmd) {
		// A response has no data element, so getBody on it throws JSONException.
		return new JSONArray().put(cmd).put("res").toString();
	}

	/**
	 * 방 접속 해제 메시지를 생성한다.
	 *
	 * @param myCtn 요청자의 CTN
	 * @return JSON 문자열
	 */
	public static String buildDisconnectRoom(String myCtn) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("clientCTN", myCtn);
		o.put("clientUUID", ""); // CONST

		return wrapRequest("disconnectRoom", o);
	}
}
