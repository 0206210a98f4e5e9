/*
 * Stand-in for the Sina Weibo SDK's SsoHandler, which signs in through the Weibo app: here it
 * asks the Weibo API address (the stand-in server) for a token of its signed-in user.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.HttpHelper;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class SsoHandler {

    private final WeiboAuth mWeiboAuth;

    public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
        mWeiboAuth = weiboAuth;
    }

    /** POSTs to oauth2/access_token and hands access_token, expires_in and uid to listener.onComplete. */
    public void authorize(final WeiboAuthListener listener) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("client_id", mWeiboAuth.getAppKey());
        params.put("redirect_uri", mWeiboAuth.getRedirectUrl());
        params.put("scope", mWeiboAuth.getScope());
        HttpHelper.request("oauth2/access_token", "POST", params, null, new RequestListener() {
            @Override
            public void onComplete(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    Bundle values = new Bundle();
                    values.putString("access_token", obj.getString("access_token"));
                    values.putString("expires_in", obj.getString("expires_in"));
                    values.putString("uid", obj.getString("uid"));
                    listener.onComplete(values);
                } catch (JSONException e) {
                    listener.onWeiboException(new WeiboException(response, e));
                }
            }

            @Override
            public void onWeiboException(WeiboException e) {
                listener.onWeiboException(e);
            }
        });
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        // Nothing to do: the stand-in starts no Weibo app activity, authorize() gets the token
        // over HTTP and calls the listener itself.
    }
}
