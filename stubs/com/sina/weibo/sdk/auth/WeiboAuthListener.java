/*
 * Stand-in for the Sina Weibo SDK's WeiboAuthListener: receives the sign-in result on the main
 * thread (a Bundle with access_token, expires_in and uid, or the error).
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {

    void onComplete(Bundle values);

    void onCancel();

    void onWeiboException(WeiboException e);
}
