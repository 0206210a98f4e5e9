/*
 * Saves a Weibo OAuth token's uid, token string and expiry time in a private preferences file of
 * its own, and rebuilds a token from them. readAccessToken never returns null: when nothing is
 * saved it gives empty strings and an expiry of 0. clear wipes the whole file, so all three keys
 * go at once.
 */
package com.dravivex.weiboreader.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * 新浪微博 Token 的保存、读取与清除（uid、access_token、过期时间），存放在单独的 SharedPreferences 文件中
 */
public class AccessTokenKeeper {

	private static final String PREFERENCES_NAME = "weibo_access_token";
	private static final String KEY_UID = "uid";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_EXPIRES_TIME = "expires_time";

	/**
	 * 保存 Token
	 */
	public static void writeAccessToken(Context context, Oauth2AccessToken token) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.putString(KEY_UID, token.getUid());
		editor.putString(KEY_ACCESS_TOKEN, token.getToken());
		editor.putLong(KEY_EXPIRES_TIME, token.getExpiresTime());
		// commit writes synchronously, so a read made right after returns the new values.
		editor.commit();
	}

	/**
	 * 读取 Token，未保存时返回的 Token 无效
	 */
	public static Oauth2AccessToken readAccessToken(Context context) {
		SharedPreferences pref = getPreferences(context);
		Oauth2AccessToken token = new Oauth2AccessToken();
		token.setUid(pref.getString(KEY_UID, ""));
		token.setToken(pref.getString(KEY_ACCESS_TOKEN, ""));
		token.setExpiresTime(pref.getLong(KEY_EXPIRES_TIME, 0));
		return token;
	}

	/**
	 * 清除 Token
	 */
	public static void clear(Context context) {
		getPreferences(context).edit().clear().commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
}
