/*
 * Stand-in for the Sina Weibo SDK's WeiboException: the error handed to the SDK's listeners;
 * its message is the Weibo API's error answer or the I/O error.
 */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {

    public WeiboException(String message) {
        super(message);
    }

    public WeiboException(String message, Throwable cause) {
        super(message, cause);
    }
}
