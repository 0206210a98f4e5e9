/*
 * Parses one mention of an article by a user, with its time, comment, link and numeric weibo id,
 * as found in an Article's friend_mentions array. It carries its own date formatter and parseDate,
 * with the same pattern and locale as Article's, and lets any JSON or parse error propagate to the
 * caller.
 */
package com.dravivex.weiboreader.entity;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class Mention implements Serializable {
	private static final long serialVersionUID = 1920325463768914335L;

	public static final DateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.CHINA);

	private Date addDt;
	private String userId;
	private String userName;
	private String userAvatar;
	private String comment;
	private String referUrl;
	/**
	 * Read with getLong so ids beyond int range keep their value; 0 when absent.
	 */
	private long weiboId;

	/**
	 * add_dt is read first, so a failure there throws before any other field is set and no Mention
	 * is produced; within Article that exception stops both mention and friend parsing.
	 */
	public Mention(JSONObject json) throws Exception {
		if (!json.isNull("add_dt")) {
			addDt = parseDate(json.getString("add_dt"));
		}
		if (!json.isNull("user_id")) {
			userId = json.getString("user_id");
		}
		if (!json.isNull("user_name")) {
			userName = json.getString("user_name");
		}
		if (!json.isNull("user_avatar")) {
			userAvatar = json.getString("user_avatar");
		}
		if (!json.isNull("comment")) {
			comment = json.getString("comment");
		}
		if (!json.isNull("refer_url")) {
			referUrl = json.getString("refer_url");
		}
		if (!json.isNull("weibo_id")) {
			weiboId = json.getLong("weibo_id");
		}
	}

	public long getWeiboId() {
		return weiboId;
	}

	public void setWeiboId(long weiboId) {
		this.weiboId = weiboId;
	}

	public Date getAddDt() {
		return addDt;
	}

	public void setAddDt(Date addDt) {
		this.addDt = addDt;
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

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getReferUrl() {
		return referUrl;
	}

	public void setReferUrl(String referUrl) {
		this.referUrl = referUrl;
	}

	/**
	 * Null or empty input yields null instead of a ParseException.
	 */
	protected Date parseDate(String str) throws ParseException {
		return str != null && !"".equals(str) ? DATE_FORMATTER.parse(str) : null;
	}

}
