/*
 * Compile-time constants shared across the app: a version string, key names for parameters, labels
 * for time windows, integer share-channel codes 1 through 12, an app ID for WeChat and two type
 * codes. Being static final primitives and strings, they are inlined wherever they are used, so
 * changing a value means recompiling the classes that read it.
 */
package com.dravivex.weiboreader.util;

/**
 * 应用常量
 */
public class Constants {


    public final static String STD = "1.0"; // 单点接口标准版本


    /**
     * Each value is the literal key string itself, so editing one changes the key that every
     * reader and writer of that parameter uses.
     */
    public final static String PARAM_ARTICLE = "article";// 文章ID参数
    public final static String PARAM_SID = "sid";// sid参数
    public final static String PARAM_PAGE = "p";// 页码参数
    public final static String PARAM_SINCE_TIME = "st"; // sinceTime参数
    public final static String PARAM_SHARE_TYPE = "share_type";
    public final static String IS_FIRST_BIND = "isFirstBind"; // 是否第一次绑定


    //文章信息title时间描述类型
    public final static String WHEN_TODAY = "today";
    /**
     * These labels are plain strings with no ordering or numeric meaning, so code comparing them
     * has to use equals on the exact text.
     */
    public final static String WHEN_YESTERDAY = "yesterday";
    public final static String WHEN_48H = "48h";
    public final static String WHEN_24H = "24h";
    public final static String WHEN_8H = "8h";
    public final static String WHEN_2D = "2d";
    public final static String WHEN_WEEK = "week";
    public final static String WHEN_7D = "7d";


    // 分享渠道
    public final static int SHARE_SINA_WEIBO = 1;//分享到新浪微博
    /**
     * Channel codes are distinct, consecutive integers from 1 to 12, so adding a channel needs a
     * new unused number to keep switch cases apart.
     */
    public final static int SHARE_QQ_WEIBO = 2;//分享到腾讯微博
    public final static int SHARE_WEIXIN = 3;//分享到微信
    public final static int SHARE_WEIXIN_CIRCLE = 4;//分享到微信朋友圈
    public final static int SHARE_EMAIL = 5; //分享到邮箱
    public final static int SHARE_LINK = 6; //复制到粘贴版
    public final static int SHARE_POCKET = 7;//分享到Pocket
    public final static int SHARE_COPY = 8;//分享到Copy
    public final static int SHARE_EVERNOTE = 9;//分享到Evernote  印象笔规
    public final static int SHARE_QQ = 10;//分享都QQ
    public final static int SHARE_QZONE = 11;//分享到QQ空间
    public final static int SHARE_EXPLORER = 12;//分享到浏览器打开

    //微信的APP ID
    public final static String WX_APP_ID = "YOUR_WX_APP_ID";

    /**
     * Two codes, 0 and 1, that are separate from the share channel numbers above.
     */
    public final static int TYPE_HOT = 0;
    public final static int TYPE_NEW = 1;
}
