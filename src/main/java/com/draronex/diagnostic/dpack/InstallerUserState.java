/*
 * JSON-serializable carrier for the routing data of an install or uninstall request: client id,
 * service name and invoke id, plus optional remote package version info. build assembles it,
 * toString turns it into a fastjson string that travels through the installer as user state, and
 * fromString parses it back in the completion handlers.
 */
package com.draronex.diagnostic.dpack;

import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;

import app.packageservice.PackageVersionInfo;

public class InstallerUserState {

    private long clientId;
    private String serviceName;
    private String invokeId;
    private PackageVersionInfo remotePackageInfo;

    /**
     * fromString needs this no-argument constructor so fastjson can create the object before
     * filling its fields.
     */
    public InstallerUserState(){

    }

    public long getClientId() {
        return clientId;
    }

    public String getInvokeId() {
        return invokeId;
    }

    public PackageVersionInfo getRemotePackageInfo() {
        return remotePackageInfo;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setClientId(long clientId) {
        this.clientId = clientId;
    }

    public void setInvokeId(String invokeId) {
        this.invokeId = invokeId;
    }

    public void setRemotePackageInfo(PackageVersionInfo remotePackageInfo) {
        this.remotePackageInfo = remotePackageInfo;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    @NonNull
    @Override
    public String toString() {
        // fastjson writes each getter-backed property, so all four fields round-trip through
        // fromString.
        return JSON.toJSONString(this);
    }

    public static InstallerUserState fromString(String value){
        return JSON.parseObject(value, InstallerUserState.class);
    }

    /**
     * The encoded info is Base64 of UTF-8 JSON for a PackageVersionInfo. Empty input, or input
     * that decodes to empty text, leaves remotePackageInfo null. Invalid Base64 or JSON throws to
     * the caller.
     */
    public static InstallerUserState build(String serviceName,
                                           long clientId,
                                           String invokeId,
                                           String encodedPackageInfo){
        InstallerUserState state = new InstallerUserState();
        state.setClientId(clientId);
        state.setServiceName(serviceName);
        state.setInvokeId(invokeId);
        if( TextUtils.isEmpty(encodedPackageInfo) ){
            return state;
        }
        if( ! TextUtils.isEmpty(encodedPackageInfo) ){
            byte[] btv = Base64.decode(encodedPackageInfo.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
            encodedPackageInfo = new String(btv, StandardCharsets.UTF_8);
        }

        if( TextUtils.isEmpty(encodedPackageInfo) ){
            return state;
        }

        state.setRemotePackageInfo(TextUtils.isEmpty(encodedPackageInfo) ? null :
                JSON.parseObject(encodedPackageInfo, PackageVersionInfo.class));
        return state;
    }
}
