/*
 * Reads the account's timeline-sharing flag and news filter switches from JSON and mirrors each
 * present value into the application's default SharedPreferences through one editor, committed at
 * the end of the constructor. The getters and setters touch only the in-memory copy, so changing a
 * field afterwards does not update the stored preference.
 */
package com.dravivex.weiboreader.entity;

import android.content.SharedPreferences;

import com.dravivex.weiboreader.base.MApplication;
import com.dravivex.weiboreader.common.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsFilter {
	private boolean user_share_timeline_disabled;
	private boolean show_blocked;
	private boolean show_empty;
	private boolean show_onlineshop;
	private boolean show_video;

	public NewsFilter(JSONObject obj) throws JSONException {
		// A JSONException from any getBoolean leaves the constructor before commit, so none of the
		// values edited so far are saved.
		SharedPreferences.Editor editor = MApplication.mDefaultPref.edit();
		if (!obj.isNull("user_share_timeline_disabled")) {
			user_share_timeline_disabled = obj.getBoolean("user_share_timeline_disabled");
			editor.putBoolean(Preferences.PREF_USER_SHARE_TIMELINE, user_share_timeline_disabled);
		}
		if (!obj.isNull("news_filter")) {
			JSONObject filterObj = obj.getJSONObject("news_filter");
			if (!filterObj.isNull("show_blocked")) {
				show_blocked = filterObj.getBoolean("show_blocked");
				// Stored under literal key strings, unlike the other flags which use Preferences
				// constants; code reading them must use the same text.
				editor.putBoolean("show_blocked", show_blocked);
			}
			if (!filterObj.isNull("show_empty")) {
				show_empty = filterObj.getBoolean("show_empty");
				editor.putBoolean("show_empty", show_empty);
			}
			if (!filterObj.isNull("show_onlineshop")) {
				show_onlineshop = filterObj.getBoolean("show_onlineshop");
				editor.putBoolean(Preferences.PREF_SHOW_ONLINE_SHOP, show_onlineshop);
			}
			if (!filterObj.isNull("show_video")) {
				show_video = filterObj.getBoolean("show_video");
				editor.putBoolean(Preferences.PREF_SHOW_VIDEO, show_video);
			}
		}
		// commit writes synchronously, and its success result is ignored here.
		editor.commit();
	}

	public boolean isShow_blocked() {
		return show_blocked;
	}

	public boolean isShow_empty() {
		return show_empty;
	}

	public boolean isShow_onlineshop() {
		return show_onlineshop;
	}

	public boolean isShow_video() {
		return show_video;
	}

	public boolean isUser_share_timeline_disabled() {
		return user_share_timeline_disabled;
	}

	public void setShow_blocked(boolean show_blocked) {
		this.show_blocked = show_blocked;
	}

	public void setShow_empty(boolean show_empty) {
		this.show_empty = show_empty;
	}

	public void setShow_onlineshop(boolean show_onlineshop) {
		this.show_onlineshop = show_onlineshop;
	}

	public void setShow_video(boolean show_video) {
		this.show_video = show_video;
	}

	public void setUser_share_timeline_disabled(boolean user_share_timeline_disabled) {
		this.user_share_timeline_disabled = user_share_timeline_disabled;
	}

}
