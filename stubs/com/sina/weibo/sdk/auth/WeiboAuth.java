/*
 * Stand-in for the Sina Weibo SDK's WeiboAuth: holds the app's key, redirect address and scope
 * that SsoHandler sends when it asks for a token.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class WeiboAuth {

    private final String mAppKey;
    private final String mRedirectUrl;
    private final String mScope;

    public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
        mAppKey = appKey;
        mRedirectUrl = redirectUrl;
        mScope = scope;
    }

    public String getAppKey() {
        return mAppKey;
    }

    public String getRedirectUrl() {
        return mRedirectUrl;
    }

    public String getScope() {
        return mScope;
    }
}
