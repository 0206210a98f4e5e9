/*
 * Builds friend entries from JSON, either nested in an Article's friends list or from a paged list
 * in a Message envelope. The constructor throws on any JSON error, so inside Article a bad entry
 * ends friend parsing at that point, while getPage passes the exception on to its caller.
 */
package com.dravivex.weiboreader.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Friend implements Serializable{
	private static final long serialVersionUID = 873116155231393574L;
	private String userId;
	private String userName;
	private String userAvatar;
	private String referUrl;
	private boolean isShare;

	/**
	 * referUrl has no target_user_ counterpart and share_enabled is read only once; for
	 * {"user_id":"a","target_user_id":"b"} the result has userId "b".
	 */
	public Friend(JSONObject json) throws Exception {

		if (!json.isNull("user_id")) {
			userId = json.getString("user_id");
		}
		if (!json.isNull("user_name")) {
			userName = json.getString("user_name");
		}
		if (!json.isNull("user_avatar")) {
			userAvatar = json.getString("user_avatar");
		}
		if (!json.isNull("refer_url")) {
			referUrl = json.getString("refer_url");
		}
		// target_user_* fields take precedence over user_* when present
		if (!json.isNull("target_user_id")) {
			userId = json.getString("target_user_id");
		}
		if (!json.isNull("share_enabled")) {
			isShare = json.getBoolean("share_enabled");
		}
		if (!json.isNull("target_user_avatar")) {
			userAvatar = json.getString("target_user_avatar");
		}
		if (!json.isNull("target_user_name")) {
			userName = json.getString("target_user_name");
		}

	}

	/**
	 * Same envelope handling as Article.getPage: missing or array-valued data gives an empty page
	 * with default paging values, but a list element that fails in the Friend constructor throws
	 * out of this method instead of being skipped.
	 */
	public static Page<Friend> getPage(String content) throws Exception {
		JSONObject result = new JSONObject(content);
		Message msg = new Message(result);
		JSONObject json = msg.getData();
		List<Friend> arrayList = new ArrayList<Friend>();
		int p = 0;
		int totalPage = 0;
		int sid = 0;

		String sinceTime = "";
		if (json != null) {
			if (!json.isNull("p")) {
				p = json.getInt("p");
			}
			if (!json.isNull("totalpage")) {
				totalPage = json.getInt("totalpage");
			}
			if (!json.isNull("searchid")) {
				sid = json.getInt("searchid");
			}
			if (!json.isNull("sincetime")) {
				sinceTime = json.getString("sincetime");
			}
			if (!json.isNull("list")) {
				JSONArray array = json.getJSONArray("list");
				for (int i = 0; i < array.length(); i++) {
					arrayList.add(new Friend(array.getJSONObject(i)));
				}
			}

		}
		Page<Friend> page = new Page<Friend>(p, totalPage, sid, sinceTime, arrayList);
		page.setResultCode(msg.getCode());
		return page;
	}

	public boolean isShare() {
		return isShare;
	}

	public void setShare(boolean isShare) {
		this.isShare = isShare;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserAvatar() {
		return userAvatar;
	}

	public void setUserAvatar(String userAvatar) {
		this.userAvatar = userAvatar;
	}

	public String getReferUrl() {
		return referUrl;
	}

	public void setReferUrl(String referUrl) {
		this.referUrl = referUrl;
	}

}
