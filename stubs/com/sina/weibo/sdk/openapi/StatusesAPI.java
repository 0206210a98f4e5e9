/*
 * Stand-in for the Sina Weibo SDK's StatusesAPI: posts a status, with or without a picture, to
 * 2/statuses/update.json or 2/statuses/upload.json on the Weibo API address.
 */
package com.sina.weibo.sdk.openapi;

import android.graphics.Bitmap;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.HttpHelper;
import com.sina.weibo.sdk.net.RequestListener;

import java.util.LinkedHashMap;
import java.util.Map;

public class StatusesAPI {

    private final Oauth2AccessToken mAccessToken;

    public StatusesAPI(Oauth2AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    public void update(String status, String lat, String lon, RequestListener listener) {
        HttpHelper.request("2/statuses/update.json", "POST", params(status, lat, lon), null, listener);
    }

    /** Sends the bitmap as PNG in the multipart file part "pic". */
    public void upload(String status, Bitmap bitmap, String lat, String lon, RequestListener listener) {
        HttpHelper.request("2/statuses/upload.json", "POST", params(status, lat, lon), bitmap, listener);
    }

    private Map<String, String> params(String status, String lat, String lon) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("access_token", mAccessToken.getToken());
        params.put("status", status);
        params.put("lat", lat);
        params.put("long", lon);
        return params;
    }
}
