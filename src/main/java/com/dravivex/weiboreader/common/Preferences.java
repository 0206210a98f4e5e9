/*
 * Wraps the app's shared preferences store, MApplication.mDefaultPref, behind static getters and
 * setters, so settings screens and response parsing agree on key names and defaults. Each setter
 * opens its own editor, puts one or two values and calls commit, which writes synchronously on the
 * calling thread. Each getter reads a single key and supplies a default when the key is absent.
 * Several public key constants are written in batch by the Account constructor and only read here.
 * Any method that touches the store dereferences mDefaultPref directly, so that field must be set
 * before the first call.
 */
package com.dravivex.weiboreader.common;

import android.content.Context;
import android.content.SharedPreferences.Editor;

import com.dravivex.weiboreader.base.MApplication;
import com.dravivex.weiboreader.util.Connectivity;

public class Preferences {
	public static final boolean DEBUG = false;
	
	/**
	 * No setter in this class writes the SNS_* keys; their getters fall back to null, or 0 for the
	 * expiry.
	 */
	public static final String SNS_TYPE = "sns_type";
	public static final String SNS_ACCESSTOKEN = "access_token";
	public static final String SNS_EXPIRES_IN = "expires_in";
	/**
	 * Same string as USER_NAME, so getSnsUserName and getUserName read one entry and differ only
	 * in their default, null versus an empty string.
	 */
	public static final String SNS_USER_NAME = "user_name";
	public static final String SNS_USER_ID = "user_id";
	private static final String VERSION = "version";
	private static final String FONT_SIZE = "font_size";
	private static final String G2_MODE = "2g_mode";
	private static final String VOICE_SWITCH = "voice_switch";
	public static final String SYNC_POST = "sync_post";
	private static final String NIGHT_MODE = "night_mode";
	/**
	 * Also written by the Account constructor from resultuser.keys.
	 */
	public static final String KEYS = "keys";
	public static final String TEST_MODE = "TEST_MODE";
	private static final String UUID = "uuid";
	public static final String VER_CODE = "versionCode";
	public static final String PREF_CHECK_UPDATE = "checkupdate";
	public static final String CHECK_TIME = "checkTime";
	public static final String NEXT_CHECK_TIME = "nextCheckTime";
	public static final String PREF_USER_SHARE_TIMELINE = "user_share_timeline_disabled";
	public static final String PREF_READ_MODE = "mobile_read_mode";
	public static final String ACCOUNT_TYPE = "account_type";
	public static final String ACCOUNT_ID = "account_id";
	public static final String USER_NAME = "user_name";
	public static final String USER_AVATAR = "user_avatar";
	public static final String DEVICE_TYPE = "device_type";
	public static final String HAS_ACCOUNT = "hasaccount";
	public static final String CNT_AUTHOR = "cnt_author";
	public static final String CNT_TOPIC = "cnt_topic";
	public static final String CNT_FAVORITES_WEIBAO = "cnt_favorites_weibao";
	public static final String CNT_FAVORITES_ARTICLE = "cnt_favorites_article";
	/**
	 * These two values are never used as keys; getSinaWeiboId and getQQWeiboId return them as
	 * fallbacks when no id has been saved.
	 */
	public static final String WEIBO_SINA_ID = "sample_sina_account";
	public static final String WEIBO_QQ_ID = "sample_qq_account";
	public static final String SESSION_ID = "session_id";
	public static final String CONFIG_VER = "config_ver";
	public static final String ERROR_LOG_ENABLE = "errorlogenable";
	public static final String ERROR_LOG_SUBMIT = "errorlogsubmit";
	
	public static final String FIRST_INTO_DETAIL = "first_into_detail";
	public static final String SINA_WEIBO_ID = "sina_weibo_id";
	public static final String QQ_WEIBO_ID = "qq_weibo_id";
	public static final String APP_UPDATE = "appUpdate";
	public static final String GPS_LAST_UPDATE_TIME = "gps_last_update_time";
	public static final String GPS_LAT = "gps_lat";
	public static final String GPS_LON = "gps_lon";
	public static final String PREF_SHOW_COMMENT = "art_show_comment";
	
	// show promotion (video and business)
	public static final String PREF_SHOW_VIDEO = "show_video";
	public static final String PREF_SHOW_ONLINE_SHOP = "show_onlineshop";
	
	

	/**
	 * A one-way flag: true until setIsFirstIntoDetail runs once, and no method in this class sets
	 * it back to true.
	 */
	public static boolean isFirstIntoDetail() {
		return MApplication.mDefaultPref.getBoolean(FIRST_INTO_DETAIL, true);
	}

	public static void setIsFirstIntoDetail() {
		Editor edit = MApplication.mDefaultPref.edit();
		edit.putBoolean(FIRST_INTO_DETAIL, false);
		edit.commit();
	}
	/**
	 * Defaults to false; written by setShowVideoArticle or from the server's user_config block in
	 * the Account constructor.
	 */
	public static boolean isShowVieoArticle() {
		return MApplication.mDefaultPref.getBoolean(PREF_SHOW_VIDEO, false);
	}

	public static boolean isShowShopArticle() {
		return MApplication.mDefaultPref.getBoolean(PREF_SHOW_ONLINE_SHOP, false);
	}
	
	/**
	 * Writes PREF_SHOW_ONLINE_SHOP, the same entry isShowShopArticle reads.
	 */
	public static void setShowBusinessArticle(boolean is) {
		Editor edit=MApplication.mDefaultPref.edit();
		edit.putBoolean(PREF_SHOW_ONLINE_SHOP, is);
		edit.commit();
	}

	public static void setShowVideoArticle(boolean is) {
		Editor edit=MApplication.mDefaultPref.edit();
		edit.putBoolean(PREF_SHOW_VIDEO, is);
		edit.commit();
	}

	public static String getSnsAccesstoken() {
		return MApplication.mDefaultPref.getString(SNS_ACCESSTOKEN, null);
	}

	public static long getSnsExpiresIn() {
		return MApplication.mDefaultPref.getLong(SNS_EXPIRES_IN, 0);
	}

	public static String getSnsUserName() {
		return MApplication.mDefaultPref.getString(SNS_USER_NAME, null);
	}

	public static String getSnsUserId() {
		return MApplication.mDefaultPref.getString(SNS_USER_ID, null);
	}
	
	public static String getSnsType(){
		return MApplication.mDefaultPref.getString(SNS_TYPE, null);
	}
	
	/**
	 * The size is stored as text, not a number, so callers must parse it; "16" is returned until
	 * setFontSize stores a value.
	 */
	public static String getFontSize() {
		return MApplication.mDefaultPref.getString(FONT_SIZE, "16");
	}

	public static void setFontSize(String size) {
		Editor edit = MApplication.mDefaultPref.edit();
		edit.putString(FONT_SIZE, size);
		edit.commit();
	}

	/**
	 * On a connection reported as "WiFi" this returns false whatever is stored; on any other mode
	 * it returns the stored flag, which defaults to true.
	 */
	public static boolean isG2Mode(Context context) {
		String connectionMode = Connectivity.getConnectionMode(context);
		if (connectionMode.equals("WiFi")) {
			return false;
		}
		return MApplication.mDefaultPref.getBoolean(G2_MODE, true);
	}

	/**
	 * Returns the stored flag alone, without the WiFi check done by isG2Mode; both default to
	 * true.
	 */
	public static boolean getG2Mode() {
		return MApplication.mDefaultPref.getBoolean(G2_MODE, true);
	}

	public static void setG2Mode(boolean isG2Mode) {
		Editor edit = MApplication.mDefaultPref.edit();
		edit.putBoolean(G2_MODE, isG2Mode);
		edit.commit();
	}

	public static boolean isVoiceOpen() {
		return MApplication.mDefaultPref.getBoolean(VOICE_SWITCH, true);
	}

	public static void setVoiceSwitch(boolean isOpen) {
		Editor edit = MApplication.mDefaultPref.edit();
		edit.putBoolean(VOICE_SWITCH, isOpen);
		edit.commit();
	}

	/**
	 * No setter in this class writes SYNC_POST; an absent entry reads as false.
	 */
	public static boolean isSyncPost() {
		return MApplication.mDefaultPref.getBoolean(SYNC_POST, false);
	}

	public static boolean isNightModel() {
		return MApplication.mDefaultPref.getBoolean(NIGHT_MODE, false);
	}

	public static void setNightMode(boolean isOpen) {
		Editor edit = MApplication.mDefaultPref.edit();
		edit.putBoolean(NIGHT_MODE, isOpen);
		edit.commit();
	}

	/**
	 * Returns a constant; no stored key is read.
	 */
	public static boolean isEnablePush() {
		return true;
	}

	/**
	 * "none" serves as the not-yet-set marker; Account may also store null here, which removes the
	 * entry, so "none" comes back after that too.
	 */
	public static String getKey() {
		return MApplication.mDefaultPref.getString(KEYS, "none");
	}

	public static void setKey(String key) {
		Editor edit = MApplication.mDefaultPref.edit();
		edit.putString(KEYS, key);
		edit.commit();
	}

	public static boolean isTestMode() {
		return false;
	}

	public static void setTestMode(boolean mode) {
		Editor edit = MApplication.mDefaultPref.edit();
		edit.putBoolean(TEST_MODE, mode);
		edit.commit();
	}

	/**
	 * "none" is returned until saveUUID stores a value; each later saveUUID call overwrites the
	 * previous id.
	 */
	public static String getUUID() {
		return MApplication.mDefaultPref.getString(UUID, "none");
	}

	public static void saveUUID(String uuid) {
		Editor edit = MApplication.mDefaultPref.edit();
		edit.putString(UUID, uuid);
		edit.commit();
	}
	
	/**
	 * Name and avatar go through one editor and one commit, so they are written together; the name
	 * entry is also the one getSnsUserName reads.
	 */
	public static void setUserInfo(String userName,String userAvatar){
		Editor edit = MApplication.mDefaultPref.edit();
		edit.putString(USER_NAME, userName);
		edit.putString(USER_AVATAR, userAvatar);
		edit.commit();
	}

	/**
	 * The account getters below read values the Account constructor writes in one batch; each
	 * falls back to 0, "" or false when absent.
	 */
	public static int getAccountType(){
		return MApplication.mDefaultPref.getInt(ACCOUNT_TYPE, 0);
	}
	
	public static String getAccountId(){
		return MApplication.mDefaultPref.getString(ACCOUNT_ID, "");
	}
	
	public static String getUserName(){
		return MApplication.mDefaultPref.getString(USER_NAME, "");
	}
	
	public static String getUserAvatar(){
		return MApplication.mDefaultPref.getString(USER_AVATAR, "");
	}
	
	public static int getDeviceType(){
		return MApplication.mDefaultPref.getInt(DEVICE_TYPE, 0);
	}
	public static boolean getHasAccount(){
		return MApplication.mDefaultPref.getBoolean(HAS_ACCOUNT, false);
	}
	public static int getCntAuthor(){
		return MApplication.mDefaultPref.getInt(CNT_AUTHOR, 0);
	}
	public static int getCntTopic(){
		return MApplication.mDefaultPref.getInt(CNT_TOPIC, 0);
	}
	public static int getCntFavoritesWeibao(){
		return MApplication.mDefaultPref.getInt(CNT_FAVORITES_WEIBAO, 0);
	}
	public static int getCntFavoritesArticle(){
		return MApplication.mDefaultPref.getInt(CNT_FAVORITES_ARTICLE, 0);
	}
	
	/**
	 * Session id and config version are written by Account only when the response carries them, so
	 * 0 means none has been received.
	 */
	public static long getSessionId(){
		return MApplication.mDefaultPref.getLong(SESSION_ID, 0);
	}
	
	public static long getConfigVer(){
		return MApplication.mDefaultPref.getLong(CONFIG_VER, 0);
	}
	
	/**
	 * Reads ERROR_LOG_SUBMIT; Account also writes ERROR_LOG_ENABLE, but no getter here reads it.
	 */
	public static boolean isSubmitErrorLog(){
		return MApplication.mDefaultPref.getBoolean(ERROR_LOG_SUBMIT, false);
	}
	
	public static void setSinaWeiboId(String sinaid){
		Editor edit = MApplication.mDefaultPref.edit();
		edit.putString(SINA_WEIBO_ID, sinaid);
		edit.commit();
	}
	
	/**
	 * When nothing is saved, returns the text held in WEIBO_SINA_ID rather than null.
	 */
	public static String getSinaWeiboId(){
		return MApplication.mDefaultPref.getString(SINA_WEIBO_ID, WEIBO_SINA_ID);
	}
	
	public static void setQQWeiboId(String qqid){
		Editor edit = MApplication.mDefaultPref.edit();
		edit.putString(QQ_WEIBO_ID, qqid);
		edit.commit();
	}
	
	public static String getQQWeiboId(){
		return MApplication.mDefaultPref.getString(QQ_WEIBO_ID, WEIBO_QQ_ID);
	}
	/**
	 * Adds one day to the saved time: 24*60*60*1000 = 86,400,000 ms, which fits in an int before
	 * being added to the long. Saved at 1,000,000 the result is 87,400,000; with nothing saved it
	 * is 86,400,000.
	 */
	public static Long getGpsLastUpdateTime(){
		long glut = MApplication.mDefaultPref.getLong(GPS_LAST_UPDATE_TIME, 0);
		return (24*60*60*1000 + glut);
	}
	
	/**
	 * The timestamp goes into the same commit as the coordinates, so the saved time always belongs
	 * to the saved pair; note that the parameter order is lon, then lat.
	 */
	public static void saveGpsInformation(String lon, String lat){
		Editor edit = MApplication.mDefaultPref.edit();
		edit.putString(GPS_LON, lon);
		edit.putString(GPS_LAT, lat);
		edit.putLong(GPS_LAST_UPDATE_TIME, System.currentTimeMillis());
		edit.commit();

	}
	/*
	 * 默认显示评论
	 */
	public static void setShowArtComment(boolean flag){
		Editor edit = MApplication.mDefaultPref.edit();
		edit.putBoolean(PREF_SHOW_COMMENT,flag);
		edit.commit();
	}
		
	/**
	 * Defaults to true, so comments show until setShowArtComment(false) is stored.
	 */
	public static boolean isShowArtComment(){
		return MApplication.mDefaultPref.getBoolean(PREF_SHOW_COMMENT,true);
	}
	public static void setReadMode(boolean flag){
		Editor edit = MApplication.mDefaultPref.edit();
		edit.putBoolean(PREF_READ_MODE,flag);
		edit.commit();
	}
	/**
	 * Paired with setReadMode, which writes the same PREF_READ_MODE entry; defaults to false.
	 */
	public static boolean isMobileReadMode(){
		return MApplication.mDefaultPref.getBoolean(PREF_READ_MODE,false);
	}
	
	/**
	 * The key is named for a disabled state, so true here means the timeline is closed;
	 * isCloseMyTimeline defaults to false.
	 */
	public static void setCloseMyTimeline(boolean flag){
		Editor edit = MApplication.mDefaultPref.edit();
		edit.putBoolean(PREF_USER_SHARE_TIMELINE,flag);
		edit.commit();
	}
	public static boolean isCloseMyTimeline(){
		return MApplication.mDefaultPref.getBoolean(PREF_USER_SHARE_TIMELINE,false);
	}

}
