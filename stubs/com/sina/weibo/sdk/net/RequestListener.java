/*
 * Stand-in for the Sina Weibo SDK's RequestListener: receives a Weibo API answer (or its error)
 * on the main thread.
 */
package com.sina.weibo.sdk.net;

import com.sina.weibo.sdk.exception.WeiboException;

public interface RequestListener {

    void onComplete(String response);

    void onWeiboException(WeiboException e);
}
