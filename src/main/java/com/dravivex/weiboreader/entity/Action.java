/*
 * Parses login action codes from a JSON array of objects, each with an integer "action" field. The
 * public constructor builds a holder with one child per element, in order. On the holder getAction
 * returns 0, and on a child getActions returns null.
 */
package com.dravivex.weiboreader.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 登录返回的动作（10：有新版本，5：微博授权已过期）
 */
public class Action implements Serializable {
	private static final long serialVersionUID = 1L;
	private int action;
	private List<Action> actions;

	private Action(int action) {
		this.action = action;
	}

	public Action(JSONArray array) throws JSONException {
		actions = new ArrayList<Action>();
		for (int i = 0; i < array.length(); i++) {
			actions.add(new Action(array.getJSONObject(i).getInt("action")));
		}
	}

	public List<Action> getActions() {
		return actions;
	}

	public int getAction() {
		return action;
	}
}
