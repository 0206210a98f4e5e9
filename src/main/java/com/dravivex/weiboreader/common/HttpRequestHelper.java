/*
 * Wraps the HTTP calls the reader makes to the Weibo open API and to the app's own backend behind
 * one static AsyncHttpClient. getInstance creates the helper on first use. On every call it also
 * switches the base URLs to the dev hosts in test mode, refreshes the static userId from the
 * stored Weibo access token and sets the keys header again, so callers go through getInstance
 * before issuing requests. Endpoints send either query parameters through RequestParams or a UTF-8
 * JSON body through the private post method. Most backend paths embed userId, which is the empty
 * string when no valid session exists.
 */
package com.dravivex.weiboreader.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dravivex.weiboreader.entity.Article;
import com.dravivex.weiboreader.entity.Friend;
import com.dravivex.weiboreader.entity.Page;
import com.dravivex.weiboreader.util.AccessTokenKeeper;
import com.dravivex.weiboreader.util.Connectivity;
import com.dravivex.weiboreader.util.Constants;
import com.dravivex.weiboreader.util.DeviceUtil;
import com.dravivex.weiboreader.util.Util;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * 与数据有关的API接口封装
 */
public class HttpRequestHelper {
    public static final String TAG = "DataApi";
    /**
     * Weibo open API root, used by repostWeibo and getWeiboInfo.
     */
    public static String BASE_WEIBO_URL = "https://api.weibo.com/2/";
    public static String API_BASE_URL_DEV = "http://api-dev.feedapp.example:8030/";
    public static String API_BASE_URL = "http://api.feedapp.example/";
    /**
     * BASE_URL, API_BASE_URL and BASE_URL_LIST are not final because getInstance overwrites them
     * with their _DEV counterparts in test mode; BASE_URL_LIST serves the article list and friend
     * timeline requests.
     */
    public static String BASE_URL = "http://api.feedapp.example/1.2/";
    public static String BASE_URL_LIST = "http://api.feedapp.example/1.2/";
    public static final String APIVER = "1.2";
    public static final String BASE_URL_DEV = "http://api-dev.feedapp.example:8030/1.2/";
    public static final String BASE_URL_LIST_DEV = "http://api-dev.feedapp.example:8030/1.2/";
    /**
     * Static, but created in the constructor; getInstance sets the user agent and ver header on it
     * right after the first construction.
     */
    private static AsyncHttpClient client;
    /**
     * Content type passed with every JSON body sent through post.
     */
    private static String contentType = "application/json;charset=UTF-8";
    public final String DEF_KEY = "YOUR_DEF_KEY";
    // 用户ID
    private static String userId = "";

    /**
     * Singleton handed out by getInstance.
     */
    private static HttpRequestHelper instance;
    private Context context;
    private DeviceUtil mDeviceUtil;

    /**
     * Each run creates a new client; getInstance runs it only while instance is null.
     */
    public HttpRequestHelper(Context context) {
        this.context = context;
        client = new AsyncHttpClient();
        mDeviceUtil = new DeviceUtil(context);
    }

    /**
     * The user agent and ver header are set only on the first call, while the base URLs, userId
     * and keys header are recomputed on every call. In test mode each base URL becomes its _DEV
     * value; otherwise it keeps its current value. addHeader is called again each time with the
     * current Preferences.getKey().
     */
    public static HttpRequestHelper getInstance(Context context) {
        if (instance == null) {
            instance = new HttpRequestHelper(context);

            // 设置user-agent
            client.setUserAgent("FeedMobileAgent_Android");
            // 设置header
            client.addHeader("ver", Util.getAppVersionName(context));
        }

        // 是否为测试模式
        BASE_URL = Preferences.isTestMode() ? BASE_URL_DEV : BASE_URL;
        API_BASE_URL = Preferences.isTestMode() ? API_BASE_URL_DEV : API_BASE_URL;
        BASE_URL_LIST = Preferences.isTestMode() ? BASE_URL_LIST_DEV : BASE_URL_LIST;

        // The uid of a valid stored token becomes the user id embedded in later request paths; an
        // invalid session clears it to the empty string.
        Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(context);
        if (accessToken.isSessionValid()) {
            userId = accessToken.getUid();
        } else {
            userId = "";
        }

        // 设置Header keys
        client.addHeader("keys", Preferences.getKey());
        return instance;
    }

    /**
     * 分页访问
     * @param url
     * @param page
     * @param responseHandler
     * @param <T>
     */
    public <T> void getPage(String url, Page<T> page, ResponseHandlerInterface responseHandler) {
        // The page supplies the paging query parameters and the URL is used as given, so callers
        // pass a complete endpoint such as the history URL.
        RequestParams params = page.getParams();
        client.get(url, params, responseHandler);
    }

    /**
     * Sends the page's parameters as a GET query to the bare BASE_URL root.
     */
    public <T> void postData(Page<T> page, AsyncHttpResponseHandler handler) {
        RequestParams params = page.getParams();
        client.get(BASE_URL, params, handler);
    }

    /**
     * 以JSON格式提交POST请求
     * @param url
     * @param entity The body
     * @param responseHandler
     */
    private void post(String url, HttpEntity entity, ResponseHandlerInterface responseHandler) {
        // Every JSON-body request passes through here with contentType, and the stored context is
        // handed to the client so those requests can be cancelled by that context.
        client.post(context, url, entity, contentType, responseHandler);
    }

    /**
     * 转发微博
     * @param weiboId
     * @param status  微博内容
     * @param handler     回调
     */
    public void repostWeibo(long weiboId, String status,
                            AsyncHttpResponseHandler handler) {
        // Form-encoded POST straight to the Weibo API, authenticated by the stored token in the
        // access_token parameter.
        RequestParams params = new RequestParams();
        params.put("access_token", AccessTokenKeeper.readAccessToken(context).getToken());
        params.put("id", weiboId);
        params.put("status", status);
        String url = BASE_WEIBO_URL + "statuses/repost.json";
        client.post(url, params, handler);
    }

    /**
     * 获取一个微博消息
     * @param weiboId
     * @param handler
     */
    public void getWeiboInfo(long weiboId, AsyncHttpResponseHandler handler) {
        System.out.println("get weibo info");
        // GET to the Weibo statuses/show endpoint, authenticated the same way as repostWeibo.
        RequestParams params = new RequestParams();
        params.put("access_token", AccessTokenKeeper.readAccessToken(context).getToken());
        params.put("id", weiboId);
        String url = BASE_WEIBO_URL + "statuses/show.json";
        client.get(url, params, handler);
    }

    /**
     * app在第一次启动时，向服务端发起注册
     * @param conn       客户端联网方式
     * @param responseHandler 接收异步消息
     * @throws Exception
     */
    public void register(String conn, ResponseHandlerInterface responseHandler) throws Exception {
        // Builds the device profile sent at registration. dpi is the display density factor, such
        // as 3.0, not a dots-per-inch count. screensize is height then width, so a 1080-wide
        // portrait screen of height 1920 gives "1920x1080". JSON and encoding exceptions propagate
        // to the caller, unlike loginSinaWeibo, which catches them.
        JSONObject json = new JSONObject();
        json.put("conn", conn);
        json.put("dpi", context.getResources().getDisplayMetrics().density);
        json.put("imsi", mDeviceUtil.getSubscriberId());
        json.put("mfg", getSource());
        json.put("deviceid", mDeviceUtil.getAndroidId());
        json.put("uuid", Util.getUUID(context));
        json.put("ver", getAppVersionName());
        json.put("vercode", getAppVersionCode());
        json.put("imei", mDeviceUtil.getDeviceId());
        json.put("model", mDeviceUtil.getModel());
        json.put("std", Constants.STD);
        json.put("macaddress", mDeviceUtil.getLocalMacAddress());
        json.put("osver", mDeviceUtil.getReleaseVersion());
        json.put("brand", mDeviceUtil.getManufacturer());
        json.put("telco", mDeviceUtil.getNetworkOperatorName());
        json.put("screensize", mDeviceUtil.getDisplayHeight() + "x" + mDeviceUtil.getDisplayWidth());
        // The body is encoded as UTF-8 to match the charset declared in contentType, so non-ASCII
        // values arrive intact.
        HttpEntity entity = new StringEntity(json.toString(), "UTF-8");
        post(API_BASE_URL + "account/registerandroid", entity, responseHandler);
    }

    /**
     * Same JSON-body pattern as register, but it sends the stored keys, the channel from getSource
     * and the caller's source value; exceptions propagate to the caller.
     */
    public void login(String conn, String source,
                      ResponseHandlerInterface responseHandler) throws Exception {
        JSONObject json = new JSONObject();
        json.put("keys", Preferences.getKey());
        json.put("mfg", getSource());
        json.put("ver", getAppVersionName());
        json.put("vercode", getAppVersionCode());
        json.put("osver", mDeviceUtil.getReleaseVersion());
        json.put("telco", mDeviceUtil.getNetworkOperatorName());
        json.put("macaddress", mDeviceUtil.getLocalMacAddress());
        json.put("conn", conn);
        json.put("source", source);
        HttpEntity entity = new StringEntity(json.toString(), "UTF-8");
        post(API_BASE_URL + "account/login", entity, responseHandler);
    }

    /**
     * 微博用户登录
     * @param userId    用户ID
     * @param userToken 用户Token
     * @param handler
     */
    public void loginSinaWeibo(String userId, String userToken,
                               AsyncHttpResponseHandler handler) {
        // Any exception while building the body is printed and swallowed, so in that case no
        // request is sent and the handler is never called.
        try {
            JSONObject json = new JSONObject();
            json.put("keys", Preferences.getKey());
            json.put("mfg", getSource());
            json.put("ver", getAppVersionName());
            // This is the parameter userId, which shadows the static field of the same name.
            json.put("userid", userId);
            json.put("usertoken", userToken);
            json.put("conn", Connectivity.getConnectionMode(context));
            HttpEntity entity = new StringEntity(json.toString(), "UTF-8");
            post(API_BASE_URL + "sns/weibo/login", entity, handler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 微博用户登出
     * @param userId  用户id
     * @param handler 回调函数
     */
    public void logoutSinaWeibo(String userId, AsyncHttpResponseHandler handler) {
        // Sends keys and user_id as GET query parameters instead of a JSON body.
        String url = API_BASE_URL + "sns/weibo/logout";
        RequestParams params = new RequestParams();
        params.put("keys", Preferences.getKey());
        params.put("user_id", userId);
        client.get(url, params, handler);
    }

    /**
     * 保存用户配置
     * @param userId             用户id
     * @param isHideVideoLinks   是否隐藏视频链接
     * @param isHideShopLinks    是否隐藏电商链接
     * @param handler
     */
    public void saveUserConfig(String userId, boolean isHideVideoLinks,
                                boolean isHideShopLinks, AsyncHttpResponseHandler handler) {
        // Both the body and the path use the userId parameter, not the static field; build
        // failures are printed and swallowed.
        try {
            JSONObject json = new JSONObject();
            json.put("user_id", userId);
            json.put("is_hide_video_links", isHideVideoLinks);
            json.put("is_hide_shop_links", isHideShopLinks);
            HttpEntity entity = new StringEntity(json.toString(), "UTF-8");
            String url = BASE_URL + "user/" + userId + "/saveconfig";
            post(url, entity, handler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 开启分享
     * @param handler
     */
    public void shareEnable(AsyncHttpResponseHandler handler){
        // POST with no body; the user is identified only by the static userId in the path.
        String url = BASE_URL + "user/" + userId + "/share_enable";
        client.post(url, handler);
    }

    /**
     * 关闭分享
     * @param handler
     */
    public void shareDisable(AsyncHttpResponseHandler handler){
        // Mirror of shareEnable with the share_disable path.
        String url = BASE_URL + "user/" + userId + "/share_disable";
        client.post(url, handler);
    }

    /**
     * 获取链接反馈菜单
     * @param handler
     */
    public void getLinkFeedbackMenu(AsyncHttpResponseHandler handler) {
        // Config request on API_BASE_URL with no user part in the path.
        String url = API_BASE_URL + "config/link_error_report_type";
        client.get(url, handler);
    }


    /**
     * 报告链接错误
     * @param url          链接
     * @param type         错误类型
     * @param handler
     */
    public void reportLinkError(String url, int type,
                                AsyncHttpResponseHandler handler) {

        // type is sent as a JSON number; build failures are printed and swallowed, and no request
        // is sent.
        try {
            JSONObject json = new JSONObject();
            json.put("user_id", userId);
            json.put("keys", Preferences.getKey());
            json.put("url", url);
            json.put("type", type);
            HttpEntity entity = new StringEntity(json.toString(), "UTF-8");
            String reqUrl = BASE_URL + "reportlinkerror/add";
            post(reqUrl, entity, handler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 增加用户到黑名单
     * @param uid         微博用户id
     * @param uname       微博用户昵称（对用户名进行url转码）
     * @param newsId      新闻id
     * @param handler
     */
    public void addUserToBlackList(String uid,
                                   String uname,
                                   String newsId,
                                   AsyncHttpResponseHandler handler) {
        // The nickname is URL-encoded by encode before it goes into the JSON, so "a b" is sent as
        // "a%20b". block_type is sent as 1 here and in removeUserToBlackList.
        try {
            JSONObject json = new JSONObject();
            json.put("user_id", userId);
            json.put("keys", Preferences.getKey());
            json.put("target_user_id", uid);
            json.put("target_user_name", encode(uname));
            json.put("news_id", newsId);
            json.put("block_type", 1);
            HttpEntity entity = new StringEntity(json.toString(), "UTF-8");
            String url = BASE_URL + "user/" + userId + "/blockcontent/add";
            post(url, entity, handler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 从黑名单中移除用户
     * @param uid     微博用户id
     * @param uname   微博用户昵称
     * @param handler
     */
    public void removeUserToBlackList(String uid,
                                      String uname,
                                      AsyncHttpResponseHandler handler) {
        // Same body as addUserToBlackList without news_id, posted to the remove path.
        try {
            JSONObject json = new JSONObject();
            json.put("user_id", userId);
            json.put("keys", Preferences.getKey());
            json.put("target_user_id", uid);
            json.put("target_user_name", encode(uname));
            json.put("block_type", 1);
            HttpEntity entity = new StringEntity(json.toString(), "UTF-8");
            String url = BASE_URL + "user/" + userId + "/blockcontent/remove";
            post(url, entity, handler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * GET on the static user's blockcontent account list path.
     */
    public void getBlackList(AsyncHttpResponseHandler handler) {
        String url = BASE_URL + "user/" + userId + "/blockcontent/accountlist";
        client.get(url, handler);
    }

    /**
     * 获取用户配置
     * @param handler
     */
    public void getUserConfig(AsyncHttpResponseHandler handler) {
        // GET on the static user's user_config path.
        String url = BASE_URL + "user/" + userId + "/user_config";
        client.get(url, handler);
    }

    /**
     * 统计分享数
     * @param newsId 新闻id
     * @param target 分享目标
     */
    public void shareCount(String userId, String newsId, String target) {
        // Fire-and-forget: both callbacks of the anonymous handler are empty, so the outcome is
        // discarded. The userId parameter shadows the static field and goes into the path.
        RequestParams requestParams = new RequestParams();
        requestParams.put("target", target);
        client.get(BASE_URL + "user/" + userId + "/news/" + newsId + "/share",
                requestParams, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    }
                });
    }

    /**
     * 统计app的分享数
     * @param target 分享目标
     */
    public void shareAppCount(String userId, String target) {
        // target is sent under the query name "to"; the request path has no user part.
        RequestParams requestParams = new RequestParams();
        requestParams.put("to", target);
        client.get(BASE_URL + "apprecommend/share",
                requestParams, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    }
                });
    }

    /**
     * 获取用户关注文章列表
     * @param type          列表类型  1:最新列表  其他:热门列表
     * @param when          时间范围
     * @param page
     * @param responseHandler 回调处理
     */
    public void getArticleList(int type, String when,
                               Page<Article> page,
                               ResponseHandlerInterface responseHandler) {
        // Both branches add the same when parameter and differ only in path: Constants.TYPE_NEW
        // selects news/user/{userId}, and any other type selects .../topforwards.
        String url;
        RequestParams params = page.getParams();

        // 最新列表
        if (Constants.TYPE_NEW == type) {
            params.put("when", when);
            url = BASE_URL_LIST + "news/user/" + userId;
        } else {
            // 热门列表
            params.put("when", when);
            url = BASE_URL_LIST + "news/user/" + userId + "/topforwards";
        }

        client.get(url, params, responseHandler);
    }

    /**
     * 获取历史文章列表
     * @param page
     * @param responseHandler
     */
    public void getHistoryList(Page<Article> page, ResponseHandlerInterface responseHandler) {
        // Builds the history path for the static user and delegates to getPage.
        String url = BASE_URL + "news/user/" + userId + "/history";
        getPage(url, page, responseHandler);
    }

    /**
     * 获取文章详情URL
     * @param uid       微博用户id
     * @param newsId    新闻id
     */
    public String getReadItUrl(String uid, String newsId) {
        // A null or empty uid falls back to the current user. For example, uid "" with userId
        // "123" and newsId "9" yields BASE_URL + "news/user/123/readit/9".
        String userId = TextUtils.isEmpty(uid) ? this.userId : uid;
        return BASE_URL + "news/user/" + userId + "/readit/" + newsId;
    }

    /**
     * 统计文章阅读次数
     * @param uid    微博用户id
     * @param newsId 新闻id
     */
    public void countRead(String uid, String newsId) {
        // Same uid fallback as getReadItUrl. The request is fire-and-forget, and the anonymous
        // handler ignores the result.
        String userId = TextUtils.isEmpty(uid) ? this.userId : uid;
        String url = BASE_URL + "news/user/" + userId + "/read/" + newsId;
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    /**
     * 发送反馈
     * @param content  内容
     * @param contact  联系方式
     * @param handler  回调函数
     */
    public void feedback(String content, String contact,
                         AsyncHttpResponseHandler handler) {
        // content and contact are URL-encoded inside the JSON. With no session userId is empty, so
        // the path uses "0", giving BASE_URL + "user/0/feedback".
        JSONObject json = new JSONObject();
        try {
            json.put("content", encode(content));
            json.put("contact", encode(contact));
            String uid = TextUtils.isEmpty(userId) ? "0" : userId;
            String url = BASE_URL + "user/" + uid + "/feedback";
            post(url, new StringEntity(json.toString(), "UTF-8"), handler);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * 获取好友列表
     * @param page
     * @param responseHandler
     */
    public void getFriendsList(Page<Friend> page, ResponseHandlerInterface responseHandler) {
        // Friend list of the static user, paged through the page's parameters.
        RequestParams params = page.getParams();
        String url = BASE_URL + "user/" + userId + "/friends/list";
        client.get(url, params, responseHandler);
    }


    /**
     * 获取好友的分享文章列表
     * @param page       页码对象
     * @param uid        要查看的好友的微博ID
     * @param responseHandler 回调函数
     */
    public void getFriendsArticles(Page<Article> page, String uid,
                                  ResponseHandlerInterface responseHandler) {

        // The path uses the friend's uid, not the signed-in user, and the time range is always
        // Constants.WHEN_24H.
        String url = BASE_URL_LIST + "news/user/" + uid + "/timeline";
        RequestParams params = page.getParams();
        params.put("when", Constants.WHEN_24H);
        client.get(url, params, responseHandler);
    }

    /**
     * 检查版本更新
     * @param json
     * @param handler
     */
    public void checkUpdate(String json, AsyncHttpResponseHandler handler) {
        // json is sent verbatim as the body; only the encoding exception is caught, and then no
        // request is made.
        StringEntity entity = null;
        try {
            entity = new StringEntity(json, "UTF-8");
            post(API_BASE_URL + "release/checkupdate", entity, handler);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    /**
     * 获取帮助页
     */
    public Uri getHelpPage() {
        // Both page URIs are built from API_BASE_URL, so they follow test mode as set by the last
        // getInstance call.
        return Uri.parse(API_BASE_URL + "page/other/help");
    }

    /**
     * 获取关于页面
     */
    public Uri getAboutPage() {
        return Uri.parse(API_BASE_URL + "page/other/about");
    }


    /**
     * 从Meta-Data获取当前的渠道信息
     *
     * @return
     */
    private String getSource() {
        // Starts from a literal default. A NameNotFoundException or a missing meta-data bundle
        // (NullPointerException) is logged and leaves the default in place. A bundle without a
        // CHANNEL entry returns null from getString, which replaces the default.
        String source = "EB999";
        try {
            ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            source = ai.metaData.getString("CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
        }
        return source;
    }


    //获取版本号
    private String getAppVersionName() {
        // Returns the empty string when versionName is null or empty or when the package lookup
        // throws.
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionName;
    }

    private int getAppVersionCode() {
        // Defaults to 1 when the package lookup throws.
        int versionCode = 1;
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionCode;
    }

    /**
     * URL编码（utf-8）
     *
     * @param s
     * @return
     */
    public static String encode(String s) {
        // URLEncoder produces form encoding, and the replacements turn it into percent encoding.
        // For example, "a b*~" first becomes "a+b*%7E", then "a%20b%2A~". A null input yields "".
        // UTF-8 is always supported, so the catch only rewraps as an unchecked exception.
        try {
            return s == null ? "" : URLEncoder.encode(s, "UTF-8").replace("+",
                    "%20").replace("*", "%2A").replace("%7E", "~").replace("#", "%23");
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * URL解码（utf-8）
     *
     * @param text   要解码的字符串
     * @return
     */
    public static String decode(String text) {
        // Null yields "", and a "+" in the input decodes to a space.
        try {
            return text == null ? "" : URLDecoder.decode(text, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
