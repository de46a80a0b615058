/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.opensdk), which no registry here serves: WeChat is
 * another program. Only the members the app calls. See README.md, "Stand-ins".
 */
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;

public interface IWXAPI {
    /** The API level of the installed WeChat; 0 when WeChat can't be reached. */
    int getWXAppSupportAPI();

    /** Hands the request to WeChat; false when it was not sent. */
    boolean sendReq(WXLaunchMiniProgram.Req req);
}
