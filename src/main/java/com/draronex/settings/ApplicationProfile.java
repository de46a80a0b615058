/*
 * Top-level application profile grouping the model, user and UI package profiles with the channel
 * name and sync times, read from and written to JSON by fastjson. The model and version fields are
 * written but never read back, and the changed flag is neither. upgrade fills gaps in a newly
 * fetched profile from the old one and hands nested merges to UserProfile and ModelProfile. The
 * object setters raise changed when the reference differs, and isChanged and setChanged also cover
 * the nested user and model profiles.
 */
package com.draronex.settings;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.draronex.diagnostic.common.DeviceCompat;

import appcontext.AppContextHolder;

import java.io.Serializable;
import java.util.Date;

public final class ApplicationProfile implements Serializable {

    /**
     * Written to JSON but skipped when parsing, so after fromJSON these values come only from the
     * setters.
     */
    @JSONField(deserialize = false)
    private String appModel;

    @JSONField(deserialize = false)
    private int appVersionCode;

    @JSONField(deserialize = false)
    private String appVersionName;

    /**
     * Excluded from JSON in both directions, so a freshly parsed profile starts with changed
     * false.
     */
    @JSONField(deserialize = false, serialize = false)
    private boolean changed;

    private String channelName;

    private Date lastChangeTime;

    private Date lastSyncTime;

    private ModelProfile modelProfile;

    private UIPackage uiPackage;

    private UserProfile userProfile;

    /**
     * 旧的云端配置转换到新配置
     */
    public static boolean upgrade(ApplicationProfile oldProfile, ApplicationProfile newProfile) {
        boolean updated = false;
        // With either side null, nothing is touched and false is returned.
        if ( oldProfile == null || newProfile == null ) return false;
        // Each null field in the new profile is taken from the old one and counts as an update,
        // even when the old value is null too.
        if ( newProfile.lastChangeTime == null ) {
            newProfile.lastChangeTime = oldProfile.lastChangeTime;
            updated = true;
        }
        if ( newProfile.lastSyncTime == null ) {
            newProfile.lastSyncTime = oldProfile.lastSyncTime;
            updated = true;
        }
        if ( newProfile.uiPackage == null ) {
            newProfile.uiPackage = oldProfile.uiPackage;
            updated = true;
        }
        if ( newProfile.userProfile == null ) {
            newProfile.userProfile = oldProfile.userProfile;
            updated = true;
        } else {
            // 重构新缓存配置
            boolean userUpdated = UserProfile.upgrade(oldProfile.userProfile, newProfile.userProfile);
            // Once updated is true it stays true; otherwise it takes the nested result.
            updated = updated ? updated : userUpdated;
        }
        if ( newProfile.modelProfile == null ) {
            newProfile.modelProfile = oldProfile.modelProfile;
            updated = true;
        } else {
            // On D9HD devices whose user culture is not "cn", PDF support is forced on in the old
            // model profile before ModelProfile.upgrade reads it. The culture checked may be one
            // just copied from the old profile above.
            if(DeviceCompat.getDeviceType(AppContextHolder.getContext()).equalsIgnoreCase("D9HD") &&
                    oldProfile.modelProfile != null && newProfile.userProfile != null &&
                    !"cn".equalsIgnoreCase(newProfile.userProfile.getCulture())){
                oldProfile.modelProfile.setSupportPDFFile(Boolean.TRUE);
            }
            boolean modelUpdated = ModelProfile.upgrade(oldProfile.modelProfile, newProfile.modelProfile);
            updated = updated ? updated : modelUpdated;
        }
        return updated;
    }

    public static ApplicationProfile fromJSON(String json) {
        try {
            if (TextUtils.isEmpty(json)) return null;
            return JSON.parseObject(json, ApplicationProfile.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getAppModel() {
        return appModel;
    }

    public int getAppVersionCode() {
        return appVersionCode;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public String getChannelName() {
        return channelName;
    }

    public Date getLastChangeTime() {
        return lastChangeTime;
    }

    public Date getLastSyncTime() {
        return lastSyncTime;
    }

    /**
     * The model profile's switch, read through the application profile.
     */
    @JSONField(serialize = false)
    public Boolean getSupportUMengSDK() {
        // Null when there is no model profile; serialize=false keeps this derived value out of
        // JSON.
        return modelProfile == null ? null : modelProfile.getSupportUMengSDK();
    }

    public ModelProfile getModelProfile() {
        return this.modelProfile;
    }

    public UIPackage getUiPackage() {
        return this.uiPackage;
    }

    public UserProfile getUserProfile() {
        return this.userProfile;
    }

    /**
     * 修改状态
     */
    public boolean isChanged() {
        // True if this profile or the nested user or model profile is marked changed.
        if ( changed ) return true;
        if ( userProfile != null && userProfile.isChanged() ) return true;
        if ( modelProfile != null && modelProfile.isChanged() ) return true;
        return false;
    }

    public void setAppModel(String appModel) {
        this.appModel = appModel;
    }

    public void setAppVersionCode(int appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    public void setAppVersionName(String appVersionName) {
        this.appVersionName = appVersionName;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
        // The flag is pushed down, so setChanged(false) clears this profile and both nested
        // profiles at once.
        if ( userProfile != null ) userProfile.setChanged(changed);
        if ( modelProfile != null ) modelProfile.setChanged(changed);
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public void setLastChangeTime(Date lastChangeTime) {
        this.lastChangeTime = lastChangeTime;
    }

    public void setLastSyncTime(Date lastSyncTime) {
        // A setter only raises changed and never lowers it. References are compared with !=, so an
        // equal but distinct Date still counts: null to a new Date sets changed, and null to null
        // leaves it false.
        if ( !changed ) {
            changed = this.lastSyncTime == null ?
                    lastSyncTime != null : this.lastSyncTime != lastSyncTime;
        }
        this.lastSyncTime = lastSyncTime;
    }

    public void setModelProfile(ModelProfile modelProfile) {
        if ( !changed ) {
            changed = this.modelProfile == null ?
                    modelProfile != null : this.modelProfile != modelProfile;
        }
        this.modelProfile = modelProfile;
    }

    public void setUiPackage(UIPackage uiPackage) {
        if ( !changed ) {
            changed = this.uiPackage == null ?
                    uiPackage != null : this.uiPackage != uiPackage;
        }
        this.uiPackage = uiPackage;
    }

    public void setUserProfile(UserProfile userProfile) {
        if ( !changed ) {
            changed = this.userProfile == null ?
                    userProfile != null : this.userProfile != userProfile;
        }
        this.userProfile = userProfile;
    }

    @NonNull
    @Override
    public String toString() {
        // WriteMapNullValue makes null fields appear as explicit nulls instead of being left out.
        return JSON.toJSONString(this, SerializerFeature.WriteMapNullValue);
    }
}
