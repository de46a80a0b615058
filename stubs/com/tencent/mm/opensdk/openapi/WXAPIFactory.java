/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.opensdk), which no registry here serves: WeChat is
 * another program. Only the members the app calls. See README.md, "Stand-ins".
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;

public final class WXAPIFactory {

    private WXAPIFactory() {
    }

    /** Without the SDK no WeChat can be reached: its API level is 0 and no request is sent. */
    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public int getWXAppSupportAPI() {
                return 0;
            }

            @Override
            public boolean sendReq(WXLaunchMiniProgram.Req req) {
                return false;
            }
        };
    }
}
