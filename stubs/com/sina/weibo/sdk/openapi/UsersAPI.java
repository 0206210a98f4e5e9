/*
 * Stand-in for the Sina Weibo SDK's UsersAPI: GET 2/users/show.json on the Weibo API address.
 */
package com.sina.weibo.sdk.openapi;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.HttpHelper;
import com.sina.weibo.sdk.net.RequestListener;

import java.util.LinkedHashMap;
import java.util.Map;

public class UsersAPI {

    private final Oauth2AccessToken mAccessToken;

    public UsersAPI(Oauth2AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    public void show(long uid, RequestListener listener) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("access_token", mAccessToken.getToken());
        params.put("uid", String.valueOf(uid));
        HttpHelper.request("2/users/show.json", "GET", params, null, listener);
    }
}
