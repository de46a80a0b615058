/*
 * Base for session-based requests: session id and culture. It has the same "+" and "[ADD]" swap
 * helpers as the upgrade-service base.
 */
package com.draronex.dcloud.models;

public class PadCloudWebServiceParameter extends BaseParameter {
    /**
     * 登录会话号
     */
    public String SessionID;
    /**
     * 文化区信息
     */
    public String CultureInfo;

    /**
     * Every "+" becomes "[ADD]", and RestoreSpecialCharacters turns every "[ADD]" back into "+".
     */
    public static String ChangeSpecialCharacters(String text) {
        return text.replace("+", "[ADD]");
    }

    public static String RestoreSpecialCharacters(String text) {
        return text.replace("[ADD]", "+");
    }
}
