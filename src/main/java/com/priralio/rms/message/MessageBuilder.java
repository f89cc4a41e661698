package com.priralio.rms.message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 메시지 도우미 메소드
 */
public final class MessageBuilder {

    /**
     * JSON 응답에서 결과 코드를 읽어온다.
     *
     * @return 결과 코드 (rescode), 없으면 0
     */
    public static int getResultCode(JSONArray payload) throws JSONException {
        // The body is the fifth element of the envelope built by wrapMessage: [ctn, "", type,
        // req|res, body]. A missing or non-object element throws JSONException. A missing
        // "rescode" reads as 0, the same as an explicit 0.
        JSONObject body = payload.getJSONObject(4);
        return body.has("rescode") ? body.getInt("rescode") : 0;
    }

    /**
     * 등록 해제 요청 메시지를 생성한다.
     *
     * @param myCtn 요청자의 CTN
     * @return JSON 문자열
     */
    public static String buildUnregister(String myCtn) {
        // An empty body is still sent as {}, so slot 4 is always an object.
        return wrapMessage(myCtn, "unReg", true, new JSONObject());
    }

    /**
     * 유지 요청 메시지를 생성한다.
     *
     * @param myCtn 요청자의 CTN
     * @param netType 네트워크 타입
     * @return JSON 문자열
     */
    public static String buildKeep(String myCtn, int netType) throws JSONException {
        JSONObject body = new JSONObject()
                .put("netType", netType);

        return wrapMessage(myCtn, "keep", /* isReq */ true, body);
    }

    /**
     * 방 생성 요청 메시지를 생성한다.
     *
     * @param ctn 요청자의 CTN
     * @param netType 네트워크 타입
     * @param population 단말 수
     * @return JSON 문자열
     */
    public static String buildCreate(String ctn, int netType, int population) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("population", population);
        body.put("netType", netType);

        return wrapMessage(ctn, "create", true, body);
    }

    /**
     * 초대 메시지를 생성한다.
     *
     * @param ctn 요청자의 CTN
     * @param roomId 방 식별자
     * @param key 키
     * @param ip 중계서버 IP
     * @param port 중계서버 Port
     * @param dstDevices 대상 단말들
     * @param types 타입 목록
     * @param members 멤버들
     * @param selfAccept 자동응답
     * @param requestFrom 요청 구분
     * @return JSON 문자열
     */
    public static String buildInvite(String ctn, int roomId, String key, String ip, int port,
            Collection dstDevices, Collection types, Collection members, int selfAccept, int requestFrom)
            throws JSONException {
        JSONObject body = new JSONObject();
        body.put("srcctn", ctn);
        // The source UUID is always sent as an empty string.
        body.put("srcuuid", "");

        JSONArray dstList = new JSONArray();
        // dstDevices is required: a null collection throws NullPointerException here. Each element
        // must be a Device, or the cast fails while iterating.
        for (Device d: (Collection<Device>) dstDevices) {
            JSONObject o = new JSONObject()
                    .put("dstctn", d.ctn)
                    .put("dstuuid", d.uuid);
            dstList.put(o);
        }
        body.put("dstctnList", dstList);

        body.put("roomId", roomId);
        body.put("key", key);
        body.put("ip", ip);
        body.put("port", port);
        body.put("autoAccept", selfAccept);
        body.put("requestedFrom", requestFrom);

        // 멤버 목록
        if (members != null) {
            // When members is null, "roomctnList" is left out entirely. An empty collection sends
            // an empty array instead.
            JSONArray list = new JSONArray();
            for (Device d: (Collection<Device>) members) {
                JSONObject o = new JSONObject()
                        .put("ctn", d.ctn)
                        .put("uuid", d.uuid)
                        .put("status", d.status);
                list.put(o);
            }
            body.put("roomctnList", list);
        }

        // 타입 목록
        if (types != null) {
            // When types is null, "type" is left out. Otherwise its elements must be Strings.
            JSONArray typeList = new JSONArray();
            for (String type: (Collection<String>) types) {
                typeList.put(type);
            }
            body.put("type", typeList);
        }

        return wrapMessage(ctn, "invite", true, body);
    }

    /**
     * 등록 요청 메시지를 생성한다.
     *
     * @param ctn 요청자의 CTN
     * @param pushId 푸시 ID
     * @param netType 네트워크 타입
     * @param netProvider 네트워크 Provider
     * @param deviceModel 기기명
     * @param appVer 버전명
     * @param clientType 단말 구분
     * @return JSON 문자열
     */
    public static String buildRegister(String ctn, String pushId, int netType,
            String netProvider, String deviceModel, String appVer, int clientType)
            throws JSONException {
        // Null and empty strings are treated alike. netProvider falls back to "WiFi", deviceModel
        // to "Unknown", and appVer to "x". A 12-character model such as "ABCDEFGHIJKL" is cut to
        // "ABCDEFGHIJ".
        JSONObject o = new JSONObject();
        o.put("pushId", pushId);
        o.put("netType", netType);

        // 네트워크 Provider 이름
        if (netProvider == null || netProvider.length() == 0) o.put("netProvider", "WiFi");
        else o.put("netProvider", netProvider);

        // 기기명(최대 10자)
        if (deviceModel == null || deviceModel.length() == 0) o.put("deviceModel", "Unknown");
        else if (deviceModel.length() > 10) o.put("deviceModel", deviceModel.substring(0, 10));
        else o.put("deviceModel", deviceModel);

        // 버전명
        if (appVer == null || appVer.length() == 0) o.put("appVer", "x");
        else o.put("appVer", appVer);

        // 클라이언트 타입
        o.put("clientType", clientType);

        // 단말 종류
        o.put("kind", "phone");

        return wrapMessage(ctn, "reg", true, o);
    }

    /**
     * 수신 가능 알림 메시지를 생성한다.
     *
     * @param myCtn 요청자의 CTN
     * @param dstCtn 대상자의 CTN
     * @param dstUuid 대상자의 UUID
     * @return JSON 문자열
     */
    public static String buildAvailable(String myCtn, String dstCtn, String dstUuid)
            throws JSONException {
        JSONObject o = new JSONObject();
        o.put("dstctn", dstCtn);
        o.put("uuid", dstUuid);

        return wrapMessage(myCtn, "available", true, o);
    }

    /**
     * 참가 요청 메시지를 생성한다.
     *
     * @param myCtn 요청자의 CTN
     * @param dstCtn 대상자의 CTN
     * @param dstUuid 대상자의 UUID
     * @param accept 수락 값
     * @param relay true면 릴레이 방식, false면 P2P 방식
     * @param netType 네트워크 타입
     * @return JSON 문자열
     */
    public static String buildJoin(String myCtn, String dstCtn, String dstUuid, int accept, boolean relay, int netType)
            throws JSONException {
        JSONObject o = new JSONObject();
        o.put("dstctn", dstCtn);
        o.put("dstuuid", dstUuid);
        o.put("accept", accept);
        o.put("netType", netType);
        o.put("mode", relay ? "relay" : "p2p");

        return wrapMessage(myCtn, "join", true, o);
    }

    /**
     * 참가 응답 메시지를 생성한다.
     *
     * @param myCtn 요청자의 CTN
     * @param dstCtn 대상자의 CTN
     * @param dstUuid 대상자의 UUID
     * @param relay true면 릴레이 방식, false면 P2P 방식
     * @return JSON 문자열
     */
    public static String buildJoinReply(String myCtn, String dstCtn, String dstUuid, boolean relay)
            throws JSONException {
        JSONObject o = new JSONObject();
        o.put("dstctn", dstCtn);
        o.put("dstuuid", dstUuid);
        // A join reply always reports rescode 0 and is wrapped as "res".
        o.put("rescode", 0);
        o.put("mode", relay ? "relay" : "p2p");

        return wrapMessage(myCtn, "join", false, o);
    }

    /**
     * 로컬 주소 정보(IP, PORT)를 포함한 참가 메시지를 생성한다.
     *
     * @param myCtn 요청자의 CTN
     * @param dstCtn 대상자의 CTN
     * @param dstUuid 대상자의 UUID
     * @param accept 수락 값
     * @param isRequest true면 요청("req")이며 rescode를 포함, false면 응답("res")
     * @param netProvider 네트워크 Provider
     * @param netType 네트워크 타입
     * @param addrInfo IP, Port 정보
     * @param appVerCode 버전코드
     * @param imsiNo IMSI값
     * @param isTcp true=tcp, false=udp
     * @return JSON 문자열
     */
    public static String buildJoinWithAddresses(String myCtn, String dstCtn, String dstUuid,
            int accept, boolean isRequest, String netProvider, int netType, HostEndpoint[] addrInfo,
            int appVerCode, String imsiNo, boolean isTcp) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("dstctn", dstCtn);
        o.put("dstuuid", dstUuid);
        o.put("accept", accept);
        o.put("mode", "p2p");
        // The same flag adds rescode and marks the message "req". When false, neither rescode nor
        // "req" is present.
        if (isRequest) o.put("rescode", 0);
        if (netProvider != null) o.put("netProvider", netProvider);
        if (imsiNo != null) o.put("imsiNo", imsiNo);
        o.put("netType", netType);
        o.put("protocoltype", isTcp ? "tcp" : "udp");

        // A null addrInfo leaves "PrivateAddr" out. A non-null one is copied in array order.
        if (addrInfo != null) {
            JSONArray list = new JSONArray();
            for (HostEndpoint i: addrInfo) {
                // Each HostEndpoint's toString() must yield JSON object text, or the constructor
                // throws JSONException.
                JSONObject json = new JSONObject(i.toString());
                list.put(json);
            }
            o.put("PrivateAddr", list);
        }
        o.put("appVerCode", appVerCode);

        return wrapMessage(myCtn, "join", isRequest, o);
    }

    /**
     * 메시지를 감싼다.
     *
     * @param ctn 요청자의 CTN
     * @param type 명령
     * @param request true면 "req", false면 "res"
     * @param body 본문에 추가할 오브젝트
     * @return [ <ctn>, "", <type>, <"req" or "res">, <body> ] 형태의 Json 문자열
     */
    private static String wrapMessage(String ctn, String type, boolean request, JSONObject body) {
        // Element order is fixed, and getResultCode reads the body at index 4. The second element
        // is always an empty string.
        return new JSONArray()
                .put(ctn)
                .put("") // CONST
                .put(type)
                .put((request) ? "req" : "res")
                .put(body).toString();
    }

    /**
     * 쪽지 메시지를 생성한다.
     *
     * @param ctn 요청자의 CTN
     * @param dstList 대상자들
     * @param type 메시지 타입
     * @param msg 메시지 내용
     * @return JSON 문자열
     */
    public static String buildDirectMessage(String ctn, List dstList, String type, String msg)
            throws JSONException {
        JSONObject o = new JSONObject();
        o.put("msg", msg);
        o.put("type", type);

        JSONArray dstResult = new JSONArray();
        // dstList must be non-null and hold only Device elements.
        for (Device d: (List<Device>) dstList) {
            JSONObject item = new JSONObject();
            item.put("dstctn", d.ctn).put("dstuuid", d.uuid);
            dstResult.put(item);
        }
        o.put("dstctnList", dstResult);

        return wrapMessage(ctn, "udm", true, o);
    }

    /**
     * QoS 메시지를 생성한다.
     *
     * @param ctn 요청자의 CTN
     * @param p2pInfo QoS 상태를 나타내는 오브젝트
     * @return JSON 문자열
     */
    public static String buildQos(String ctn, JSONArray p2pInfo) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("p2pInfo", p2pInfo);

        return wrapMessage(ctn, "qos", true, o);
    }

    /**
     * 종료 메시지를 생성한다.
     *
     * @param myCtn 요청자의 CTN
     * @param result 본문 오브젝트
     * @return JSON 문자열
     */
    public static String buildFin(String myCtn, JSONObject result) {
        // The caller's object becomes the body unchanged.
        return wrapMessage(myCtn, "fin", true, result);
    }

    /**
     * 로컬 주소 정보(IP, PORT)를 담은 접속 메시지를 생성한다.
     *
     * @param ctn 요청자의 CTN
     * @param addrInfo 네트워크 주소 정보
     * @param dstCtn 대상자의 CTN
     * @param type 네트워크 타입
     * @param types 타입 목록
     * @return [ <ctn>, "", "conn", "req", <데이터> ] 형태의 Json 문자열
     */
    public static String buildConnect(String ctn, HostEndpoint[] addrInfo,
            String dstCtn, int type, String netProvider, ArrayList types, int appVerCode, int reqFrom)
            throws JSONException {
        JSONObject o = new JSONObject();
        JSONArray list = new JSONArray();
        // Here addrInfo is required: a null array throws NullPointerException, unlike
        // buildJoinWithAddresses.
        for (HostEndpoint i: addrInfo) {
            JSONObject json = new JSONObject(i.toString());
            list.put(json);
        }
        o.put("PrivateAddr", list);
        o.put("dstctn", dstCtn);
        o.put("dstuuid", "");
        // A conn request always carries rescode 0 and an empty dstuuid.
        o.put("rescode", 0);
        o.put("netType", type);
        o.put("appVerCode", appVerCode);
        o.put("requestedFrom", reqFrom);

        // 네트워크 Provider 이름
        if (netProvider == null || netProvider.length() == 0) o.put("netProvider", "WiFi");
        else o.put("netProvider", netProvider);

        // 타입 목록
        if (types != null) {
            JSONArray typeList = new JSONArray();
            for (String s: (ArrayList<String>) types) typeList.put(s);
            o.put("type", typeList);
        }

        return wrapMessage(ctn, "conn", true, o);
    }

    public static ArrayList parseTypeList(JSONObject o) throws JSONException {
        ArrayList types = null;
        // A missing or non-array "type" throws JSONException. An empty array returns null, not an
        // empty list.
        JSONArray typelist = o.getJSONArray("type");
        if (typelist != null && typelist.length() > 0) {
            types = new ArrayList();
            for (int len = typelist.length(), i = 0; i < len; i++) {
                types.add(typelist.getString(i));
            }
        }

        return types;
    }

    /**
     * 방 삭제 메시지를 생성한다.
     *
     * @param ctn 요청자의 CTN
     * @param roomId 방 식별자
     * @return JSON 문자열
     */
    public static String buildRemoveRoom(String ctn, int roomId) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("roomId", roomId);

        return wrapMessage(ctn, "removeRoom", true, o);
    }
}
