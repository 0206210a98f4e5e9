/*
 * Unpacks the common response envelope: a result flag, a result code string, a message and a data
 * payload. After construction the payload sits in data when it is a JSON object and in dataArray
 * when it is an array, so at most one is non-null and callers pick the getter that matches the
 * response they expect.
 */
package com.dravivex.weiboreader.entity;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message implements Serializable {
	private static final long serialVersionUID = 1846600575319545961L;
	boolean result;
	String code;
	String msg;
	JSONObject data;
	JSONArray dataArray;

	public Message() {

	}

	/**
	 * JSON errors are only printed, leaving fields read so far set and the rest at defaults; a
	 * data value that is a plain string or number fills neither payload field.
	 */
	public Message(JSONObject json) {
		try {
			if (!json.isNull("result")) {
				result = json.getBoolean("result");
			}
			if (!json.isNull("resultcode")) {
				code = json.getString("resultcode");
			}
			if (!json.isNull("msg")) {
				msg = json.getString("msg");
			}

			// "data" may hold either an object or an array
			if (!json.isNull("data") && !TextUtils.isEmpty(json.getString("data"))) {
				Object obj = json.get("data");
				if (obj instanceof JSONObject) {
					data = json.getJSONObject("data");
				} else if (obj instanceof JSONArray) {
					dataArray = json.getJSONArray("data");
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public boolean isResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public JSONObject getData() {
		return data;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

	public JSONArray getDataArray() {
		return dataArray;
	}

	public void setDataArray(JSONArray dataArray) {
		this.dataArray = dataArray;
	}

}
