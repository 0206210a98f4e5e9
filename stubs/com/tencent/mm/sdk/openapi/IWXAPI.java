/*
 * Stand-in for the WeChat SDK's IWXAPI: registers the app and sends a message to the WeChat app.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public interface IWXAPI {

    boolean registerApp(String appId);

    /** Returns false when the WeChat app is not installed. */
    boolean sendReq(SendMessageToWX.Req req);
}
