/*
 * Maps numeric result codes to message text; the map is filled once in a static block and read
 * through getMessage. Codes are grouped by their leading digits, with comments naming each group,
 * and some texts are in English and some in Korean.
 */
package com.priralio.rms.message;

import java.util.HashMap;
import java.util.Map;

public final class ResultMessages {

	private final static Map messages = new HashMap();
	static {
		// Map keys are autoboxed Integers, which match the boxing of the int passed to getMessage;
		// a later put with an existing code would replace its text.
		messages.put(0, "success.");
		messages.put(9004, "server timeout");

		// # registar errors
		messages.put(1201, "reg:DB 엑세스 실패 (삽입)");
		messages.put(1202, "reg:DB 엑세스 실패 (갱신)");
		messages.put(1203, "reg:DB 엑세스 실패 (기타)");

		// # keeper errors
		messages.put(2001, "keep:발신측 기기 정보 없음");
		messages.put(2201, "keep:DB 엑세스 실패 (갱신)");
		messages.put(2202, "keep:DB 엑세스 실패 (기타)");

		// # connector errors
		messages.put(3001, "conn:송신측 기기 정보 없음");
		messages.put(3002, "conn:수신측 기기 정보 없음");
		messages.put(3201, "conn:DB 엑세스 실패 (갱신)");
		messages.put(3202, "conn:DB 엑세스 실패 (기타)");
		messages.put(3301, "conn:Push가 송신 성공");
		messages.put(3302, "failed to send push message");
		messages.put(3401, "connection rejected by remote");

		// # finalizer errors
		messages.put(4201, "fin:DB 엑세스 실패 (기타)");
		messages.put(4002, "failed to connect to remote device");
		messages.put(4003, "connection closed by local network configuration change");
		messages.put(4004, "connection closed by timeout");
		messages.put(4007, "connection closed by socket error");
		messages.put(4008, "failed to configure QoS");
		messages.put(4009, "connection closed by agent timeout");

		// # udm errors
		messages.put(5001, "udm:송신측 기기 정보 없음");
		messages.put(5002, "udm:수신측 기기 정보 없음");
		messages.put(5201, "udm:DB 엑세스 실패");
		messages.put(5302, "udm:Push 송신 실패");

		// # available errors
		messages.put(6100, "available:상대방 단말 RMS 사용 불가.");
		messages.put(6102, "available:DB 엑세스 실패 (갱신)");
		messages.put(6103, "available:DB 엑세스 실패 (기타)");

		// # creator errors
		messages.put(11001, "create:송신측 기기 정보 없음");
		messages.put(11002, "create:릴레이 서버 용량 초과");
		messages.put(11101, "create:Room 생성 실패");
		messages.put(11102, "create:Room 생성 실패 – 다른 room을 가지고 있는 Provider");
		messages.put(11103, "create:Room 생성 실패 – 더 이상 room을 생성할 수 없음");
		messages.put(11150, "create:RMS 서버에 연결된 relay 서버가 없음.");
		messages.put(11151, "create:릴레이 서버와 통신 장애.");
		messages.put(11152, "create:릴레가 서버 time out 오류 ");
		messages.put(11201, "create:DB 엑세스 실패 (기타)");
		messages.put(11301, "CREATE_ROOM_RELAY_SERVER_ACCESS_FAIL");

		// # invite errors
		messages.put(7001, "invite:송신측 기기 정보 없음");
		messages.put(7002, "invite:수신측 기기 정보 없음");
		messages.put(7202, "invite:DB 엑세스 실패 (기타)");
		messages.put(7302, "failed to send invite message");

		// The join codes 8001, 8002 and 8202 sit under the invite group's comment.
		messages.put(8001, "join:송신측 기기 정보 없음");
		messages.put(8002, "join:수신측 기기 정보 없음");
		messages.put(8202, "join:DB 엑세스 실패 (기타)");

		// # Error messages
		messages.put(201, "cannot connect to relay server");
		messages.put(202, "no response from remote device");
		messages.put(203, "오디오 공유 지원하지 않음");
		messages.put(204, "지원하지 않는 네트워크 3G");
		messages.put(205, "지원하지 않는 네트워크 로밍");
		messages.put(206, "데이타 네트워크 끊어짐");
		
		messages.put(301, "disconnected by multiple call scenario");
		
		messages.put(21001, "재생되는 sound 없음");
		

	}

	public static String getMessage(int code) {
		String message = (String)messages.get(code);
		// A code without an entry yields "unknown", so getMessage(1) returns "unknown" while
		// getMessage(9004) returns "server timeout".
		if(message == null)
			message = "unknown";
		return message;
	}
}
