package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * 专家模式类型
 */
public class ExpertLoginTypeParameter implements Serializable {

    public String pno; //用户唯一标识
    public String loginno; //用户名称
    public String pwd; //密码
    public String diag_sno; //诊断设备序列号

    /**
     * @return {"pno":"","loginno":"","pwd":"","diag_sno":""}
     */
    public String toJsonString() {
        String pnoSafe = pno == null ? "" : pno; //不能为null
        String lognoSafe = loginno == null ? "" : loginno; //不能为null
        String pwdSafe = pwd == null ? "" : pwd; //不能为null
        String sno = diag_sno == null ? "" : diag_sno; //不能为null
        return "{" +
                "\"pno\":\"" + escapeJson(pnoSafe) + "\"" +
                ",\"loginno\":\"" + escapeJson(lognoSafe) + "\"" +
                ",\"pwd\":\"" + escapeJson(pwdSafe) + "\"" +
                ",\"diag_sno\":\"" + escapeJson(sno) + "\"" +
                "}";
    }

    private static String escapeJson(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
