/*
 * Builds the logged-in account from a server response object and, as part of construction, copies
 * most of it into the shared preferences read through Preferences. The constructor caches the
 * actions list as a serialized file, or deletes an earlier file when the response has none. It
 * then stages session, config and error-log values, the promotion flags and the resultuser block
 * in one editor, committed once. The splash-ad flag and the message stay only in memory, and ad
 * and action can be replaced later through setters.
 */
package com.dravivex.weiboreader.entity;

import android.content.SharedPreferences;

import com.dravivex.weiboreader.base.MApplication;
import com.dravivex.weiboreader.common.Preferences;
import com.dravivex.weiboreader.util.DirUtil;
import com.dravivex.weiboreader.util.Util;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Account {
	private String keys;
	private boolean needCallLoadAd = false;

	private long config_ver;
	private int accountType;
	private String accountId;
	private String token;
	private String public_token;
	private String userName;
	private String userAvatar;
	private int deviceType;// 设备类型
	private boolean hasaccount;// 是否绑定帐号
	private boolean errorLogEnable;// 设置用户的打开用户的应用信息日志
	private boolean errorLogSubmit;// 是否需要报告错误日志
	private Message msg;// 应用消息
	
	private Action action;
	/**
	 * 是否是第一次绑定用户
	 */
	private boolean isFirstBind;
	private long sessionId;// 用户会话ID

	/**
	 * Throws JSONException when a present field has the wrong type, or when user_config or
	 * loginadresult lacks one of its required booleans. If it throws before the commit, none of
	 * the staged preferences are written, though the actions file may already have been replaced
	 * or deleted.
	 */
	public Account(JSONObject obj) throws JSONException {
		SharedPreferences.Editor edit = MApplication.mDefaultPref.edit();

		final String cachePath = DirUtil
				.getStoragePath(DirUtil.CACHE_PATH)
				+ "actions";
		File file = new File(cachePath);
		// With no actions in the response, the old cache file is deleted, so a list from an
		// earlier response does not outlive one that omits it.
		if (!obj.isNull("actions")) {
			action = new Action(obj.getJSONArray("actions"));
			Util.serializationOfObject(action, file);
		} else if(file!=null&&file.exists()){
			file.delete();
		}

		if (!obj.isNull("is_first_bind"))
			this.isFirstBind = obj.getBoolean("is_first_bind");

		// ui更新
		if (!obj.isNull("update_results")) {
			// Only the UIUpdate constructor's effect is used; the instance is not kept.
			new UIUpdate(obj.getJSONArray("update_results"));
		}

		if (!obj.isNull("sessionid")) {
			this.sessionId = obj.getLong("sessionid");
			edit.putLong(Preferences.SESSION_ID, sessionId);
		}
		if (!obj.isNull("config_ver")) {
			this.config_ver = obj.getLong("config_ver");
			edit.putLong(Preferences.CONFIG_VER, config_ver);
		}
		if (!obj.isNull("errorlogenable")) {
			this.errorLogEnable = obj.getBoolean("errorlogenable");
			edit.putBoolean(Preferences.ERROR_LOG_ENABLE, errorLogEnable);
		}

		if (!obj.isNull("errorlogsubmit")) {
			this.errorLogSubmit = obj.getBoolean("errorlogsubmit");
			edit.putBoolean(Preferences.ERROR_LOG_SUBMIT, errorLogSubmit);
		}

		if (!obj.isNull("user_config")) {
			JSONObject user_config_object = obj.getJSONObject("user_config");
			// Once user_config is present, both show_video and show_onlineshop are required;
			// getBoolean throws if either is missing.
			boolean show_video_btn = user_config_object.getBoolean("show_video");
			boolean show_onlineshop_btn = user_config_object.getBoolean("show_onlineshop");
			edit.putBoolean(Preferences.PREF_SHOW_VIDEO, show_video_btn);
			edit.putBoolean(Preferences.PREF_SHOW_ONLINE_SHOP, show_onlineshop_btn);

		}

		if (!obj.isNull("resultuser")) {
			JSONObject userobj = obj.getJSONObject("resultuser");

			if (!userobj.isNull("keys")) {
				this.keys = userobj.getString("keys");
			}

			if (!userobj.isNull("account_type")) {
				this.accountType = userobj.getInt("account_type");
			}

			if (!userobj.isNull("account_id")) {
				this.accountId = userobj.getString("account_id");
			}

			if (!userobj.isNull("user_name"))
				this.userName = userobj.getString("user_name");
			if (!userobj.isNull("user_avatar"))
				this.userAvatar = userobj.getString("user_avatar");
			if (!userobj.isNull("device_type"))
				this.deviceType = userobj.getInt("device_type");
			if (!userobj.isNull("token"))
				this.token = userobj.getString("token");
			if (!userobj.isNull("public_topic"))
				this.public_token = userobj.getString("public_topic");
			if (!userobj.isNull("hasaccount"))
				this.hasaccount = userobj.getBoolean("hasaccount");
			if (!userobj.isNull("cnt_author"))
				this.cnt_author = userobj.getInt("cnt_author");
			if (!userobj.isNull("cnt_topic"))
				this.cnt_topic = userobj.getInt("cnt_topic");
			if (!userobj.isNull("cnt_favorites_weibao"))
				this.cnt_favorites_weibao = userobj.getInt("cnt_favorites_weibao");
			if (!userobj.isNull("cnt_favorites_article"))
				this.cnt_favorites_article = userobj.getInt("cnt_favorites_article");

			// These puts run even for fields absent from resultuser. A missing string is put as
			// null, which SharedPreferences treats as removal, so getKey then returns "none" and
			// getAccountId returns "". Missing ints and hasaccount are stored as 0 and false,
			// which overwrites earlier values.
			edit.putString(Preferences.KEYS, keys);
			edit.putInt(Preferences.ACCOUNT_TYPE, accountType);
			edit.putString(Preferences.ACCOUNT_ID, accountId);
			edit.putString(Preferences.USER_NAME, userName);
			edit.putString(Preferences.USER_AVATAR, userAvatar);
			edit.putInt(Preferences.DEVICE_TYPE, deviceType);
			edit.putInt(Preferences.CNT_AUTHOR, cnt_author);
			edit.putInt(Preferences.CNT_TOPIC, cnt_topic);
			edit.putInt(Preferences.CNT_FAVORITES_WEIBAO, cnt_favorites_weibao);
			edit.putInt(Preferences.CNT_FAVORITES_ARTICLE, cnt_favorites_article);
			edit.putBoolean(Preferences.HAS_ACCOUNT, hasaccount);
		}
		// One commit for everything staged above, so the preferences change together or not at
		// all.
		edit.commit();
		// 后台启动动画广告
		if (!obj.isNull("loginadresult")) {
			// has_login_ad is required inside loginadresult. The result goes only to
			// needCallLoadAd, after the commit, and is never written to preferences.
			JSONObject o = obj.getJSONObject("loginadresult");
			boolean has_login_ad = o.getBoolean("has_login_ad");
			setNeedCallLoadAd(has_login_ad);
		}

		// 应用消息拉取
		this.msg = new Message(obj);
	}

	public boolean isFirstBind() {
		return isFirstBind;
	}

	public void setFirstBind(boolean isFirstBind) {
		this.isFirstBind = isFirstBind;
	}

	public Message getMsg() {
		return msg;
	}

	public void setMsg(Message msg) {
		this.msg = msg;
	}

	/**
	 * Filled from resultuser and mirrored to the CNT_* preference keys; they keep 0 when the
	 * response lacks them.
	 */
	private int cnt_author;
	private int cnt_topic;
	private int cnt_favorites_weibao;
	private int cnt_favorites_article;

	public String getKeys() {
		return keys;
	}

	public void setKeys(String keys) {
		this.keys = keys;
	}

	public long getConfig_ver() {
		return config_ver;
	}

	public void setConfig_ver(long config_ver) {
		this.config_ver = config_ver;
	}

	/**
	 * 是否需要调用闪屏广告接口
	 */
	public boolean isNeedCallLoadAd() {
		return needCallLoadAd;
	}

	/**
	 * 设置是否需要调用闪屏广告接口
	 * 
	 * @param needCallLoadAd
	 */
	public void setNeedCallLoadAd(boolean needCallLoadAd) {
		this.needCallLoadAd = needCallLoadAd;
	}

	/**
	 * The constructor never sets this, so it stays null until setAd is called.
	 */
	private Ad ad;

	/**
	 * 获取广告对象
	 */
	public Ad getAd() {
		return ad;
	}

	/**
	 * 注入广告对象（比如闪屏广告对象）
	 * 
	 * @param ad
	 */
	public void setAd(Ad ad) {
		this.ad = ad;
	}
	
	/**
	 * Null when the response that built this account had no actions array.
	 */
	public Action getAction(){
		return action;
	}
	
	public void setAction(Action action){
		this.action = action;
	}

}
