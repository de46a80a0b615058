/*
 * Holds login fields and writes them by hand as a JSON object with four keys, always in the order
 * pno, loginno, pwd, diag_sno.
 */
package com.draronex.dcloud.models;

import com.draronex.diagnostic.common.CultureUtils;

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
        // Nulls become empty strings before CultureUtils.escapeJson is applied, so every key is
        // always present, at least with an empty value. With only pno set, loginno, pwd and
        // diag_sno each come out as "".
        String pnoSafe = pno == null ? "" : pno; //不能为null
        String lognoSafe = loginno == null ? "" : loginno; //不能为null
        String pwdSafe = pwd == null ? "" : pwd; //不能为null
        String sno = diag_sno == null ? "" : diag_sno; //不能为null
        return "{" +
                "\"pno\":\"" + CultureUtils.escapeJson(pnoSafe) + "\"" +
                ",\"loginno\":\"" + CultureUtils.escapeJson(lognoSafe) + "\"" +
                ",\"pwd\":\"" + CultureUtils.escapeJson(pwdSafe) + "\"" +
                ",\"diag_sno\":\"" + CultureUtils.escapeJson(sno) + "\"" +
                "}";
    }
}
