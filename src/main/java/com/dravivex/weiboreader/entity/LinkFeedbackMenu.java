/*
 * Parses the kinds of link error a user can report, each an integer value and a description.
 * getMenus unwraps the server reply through Message's data array and builds one entry per element.
 */
package com.dravivex.weiboreader.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 链接错误报告类型
 */
public class LinkFeedbackMenu {
	private int value;
	private String description;

	public LinkFeedbackMenu(JSONObject obj) throws JSONException {
		value = obj.getInt("value");
		description = obj.getString("description");
	}

	public int getValue() {
		return value;
	}

	public String getDescription() {
		return description;
	}

	public static ArrayList<LinkFeedbackMenu> getMenus(String content) {
		ArrayList<LinkFeedbackMenu> list = new ArrayList<LinkFeedbackMenu>();
		// Any JSON error, including a bad element partway through, is printed, and the entries
		// built so far are returned. A missing data array gives an empty list.
		try {
			JSONArray arr = new Message(new JSONObject(content)).getDataArray();
			if (arr != null) {
				for (int i = 0; i < arr.length(); i++) {
					list.add(new LinkFeedbackMenu(arr.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
}
