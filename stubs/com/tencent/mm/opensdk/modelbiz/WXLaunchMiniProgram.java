/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.opensdk), which no registry here serves: WeChat is
 * another program. Only the members the app calls. See README.md, "Stand-ins".
 */
package com.tencent.mm.opensdk.modelbiz;

public final class WXLaunchMiniProgram {

    private WXLaunchMiniProgram() {
    }

    /** A request to open a mini program in WeChat. */
    public static final class Req {
        public String userName;
        public int miniprogramType;
    }
}
