/*
 * Gathers device and language details into public fields and formats them as a form-style body.
 * Builder must run first, since BuilderRequestPost only reads the fields that Builder fills.
 */
package com.draronex.dcloud.models;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.draronex.diagnostic.common.DeviceUtils;

import appcontext.AppContextHolder;

import app.archive.FileUtils;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import diagnosis.paths.ProfilePaths;

public class VersionParameter extends BaseParameter {
    public String sno;
    public String model;
    public String hwid;
    public String osv;
    public String characters;

    public VersionParameter Builder(Context context) {
        // Every device lookup goes through AppContextHolder.getContext(); the context argument is
        // not read.
        this.hwid = DeviceUtils.getDeviceId(AppContextHolder.getContext());
        this.model = DeviceUtils.getDeviceType(AppContextHolder.getContext());
        this.sno = DeviceUtils.getSerialNo(AppContextHolder.getContext());
        String filePath = ProfilePaths.getProfileJsonPath(AppContextHolder.getContext());
        File file = new File(filePath);
        // With no profile file, the language comes from the default locale, such as en.
        if (TextUtils.isEmpty(filePath) || !file.exists()) {
            this.characters = Locale.getDefault().getLanguage();
        } else {
            String jsonStr = FileUtils.readFileToString(file, "utf-8");
            try {
                JSONObject object = new JSONObject(jsonStr);
                // isNull is true for a missing key as well as for a JSON null, so either case
                // skips the culture lookup.
                if (!object.isNull("userProfile")) {
                    JSONObject usObject = object.optJSONObject("userProfile");
                    if (!usObject.isNull("culture"))
                        this.characters = usObject.optString("culture");
                }
            } catch (JSONException e) {
                // Malformed JSON is only printed, and the empty check below then falls back to the
                // locale language.
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(this.characters))
                this.characters = Locale.getDefault().getLanguage();
        }
        // Joins the device model and the OS release; a model X1 on release 13 gives X1,13.
        this.osv = Build.MODEL + "," + Build.VERSION.RELEASE;
        return this;
    }

    public String BuilderRequestPost() {
        // Values are appended without URL encoding, and null fields appear as the text null.
        return new StringBuilder()
                .append("sno=").append(this.sno)
                .append("&").append("model=").append(this.model)
                .append("&").append("hwid=").append(this.hwid)
                .append("&").append("osv=").append(this.osv)
                .append("&").append("characters=").append(this.characters)
                .toString();
    }
}
