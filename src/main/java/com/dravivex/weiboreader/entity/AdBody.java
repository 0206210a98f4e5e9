/*
 * Keeps an ad's JSON object only as its string text; nothing else is read from it.
 */
package com.dravivex.weiboreader.entity;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 广告内容（原始JSON）
 */
public class AdBody implements Serializable {
	private static final long serialVersionUID = 1L;
	private String json;

	public AdBody(JSONObject obj) {
		json = obj.toString();
	}
}
