/*
 * Holds the fields of an account activation request and builds from them a hand-made string of the
 * form parameters={...}. hwID and serialNo are always written, under the keys hwid and comp.
 * phone, email and nickname are added only when they have content, and password is not part of the
 * string. Each value goes through CultureUtils.escapeJson before it is put between quotes.
 */
package com.draronex.dcloud.models;

import android.text.TextUtils;

import com.draronex.diagnostic.common.CultureUtils;

import java.util.Locale;

public class AccountActivateParameter extends PadCloudWebServiceParameter {
	public String hwID; //硬件ID
	public String email; // 邮箱地址
	public String serialNo; // 设备序列号
	public String nickname; // 昵称
	public String phone;
	public String password;

	public String getActivateParameterString() {
		String built = String.format(Locale.ENGLISH, "\"hwid\":\"%s\",\"comp\":\"%s\"", CultureUtils.escapeJson(hwID), CultureUtils.escapeJson(serialNo));
		if (!TextUtils.isEmpty(phone)) {
			built += String.format(Locale.ENGLISH, ",\"phone\":\"%s\"", CultureUtils.escapeJson(phone));
		}
		if (!TextUtils.isEmpty(email)) {
			built += String.format(Locale.ENGLISH, ",\"email\":\"%s\"", CultureUtils.escapeJson(email));
		}
		// Unlike phone and email, the nickname is trimmed before the check, so a value of only
		// spaces such as "  " adds nothing.
		if (nickname != null && !nickname.trim().equals(""))
			built += String.format(Locale.ENGLISH, ",\"nick\":\"%s\"", CultureUtils.escapeJson(nickname));

		return "parameters={" + built + "}";
	}

	public AccountActivateParameter(String hwid, String email, String serialNo, String nick) {
		super();
		this.hwID = hwid;
		this.email = email;
		this.serialNo = serialNo;
		this.nickname = nick;
	}
}
