package com.priralio.rms.message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON 메시지를 처리한다.
 */
final public class ParsedMessage {

	/** [ 명령, req|res, data ] 형태의 메시지 */
	JSONArray payload;
	
	public ParsedMessage(String text) throws JSONException {
		// A text that is not a JSON array throws here. payload is package-visible, so the getters
		// still allow it to be null.
		payload = new JSONArray(text);
	}

	/**
	 * @return 첫 번째 항목 (명령)
	 */
	final public String getId() throws JSONException {
		return payload != null ? payload.getString(0) : null;
	}

	/**
	 * @return 요청이면 true
	 */
	final public boolean isRequest() throws JSONException {
		return payload != null ? "req".equals(payload.getString(1)) : false;
	}

	/**
	 * @return 세 번째 항목인 data 오브젝트
	 */
	final public JSONObject getBody() throws JSONException {
		// Only three-element messages carry a body. Two-element responses throw here.
		return payload != null ? payload.getJSONObject(2) : null;
	}
}
