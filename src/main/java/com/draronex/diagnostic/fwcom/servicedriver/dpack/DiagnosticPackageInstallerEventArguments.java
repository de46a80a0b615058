/*
 * Carries one installer or uninstaller event as a mutable, serializable bean that fastjson
 * converts to and from JSON through toJSON and parseJSON. The action, actionCategory and
 * actionStatus fields take the string constants declared here, and a nested DiagnosticPackageInfo
 * travels with the event. total, successNum and failedNum are boxed Integers, so an event built
 * without them carries nulls.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

/**
 * Event Arguments of Diagnostic Package Installer
 */
public class DiagnosticPackageInstallerEventArguments implements Serializable {

    /**
     * These values are case-sensitive strings: the install categories are upper case while
     * ACTION_CATEGORY_UNINSTALL is lower case, so compare against the constants, not retyped
     * literals.
     */
    public static final String ACTION_CATEGORY_INSTALL_COMPATIBLE = "INSTALL_COMPATIBLE";
    public static final String ACTION_CATEGORY_INSTALL_LOCAL = "INSTALL_LOCAL";
    public static final String ACTION_CATEGORY_INSTALL_NORMAL = "INSTALL_NORMAL";
    public static final String ACTION_CATEGORY_INSTALL_UDISK = "INSTALL_UDISK";
    public static final String ACTION_CATEGORY_UNINSTALL = "uninstall";
    public static final String ACTION_INSTALL = "Install";
    public static final String ACTION_STATUS_COMPLETED = "COMPLETED";
    /**
     * Preparing.
     */
    public static final String ACTION_STATUS_PREPARING = "PREPARING";
    /**
     * In installation.
     */
    public static final String ACTION_STATUS_PROGRESS = "PROGRESS";
    public static final String ACTION_UNINSTALL = "Uninstall";
    public static final String ACTION_UNINSTALL_BATCH = "UninstallBatch";


    /**
     * Leaves every reference field null and partialUpdate false, for callers or fastjson to fill
     * through the setters.
     */
    public DiagnosticPackageInstallerEventArguments() {
    }

    /**
     * Arguments are stored in the order given. partialUpdate has no parameter, so it stays false
     * until setPartialUpdate is called. packageInfo is kept by reference, so later changes to that
     * object show in the event.
     */
    public DiagnosticPackageInstallerEventArguments(String action, String actionCategory, String uri, String appId, DiagnosticPackageInfo packageInfo, Integer errorCode, String errorText, String userState, Integer total, String appName, String actionStatus, Integer successNum, Integer failedNum) {
        this.action = action;
        this.actionCategory = actionCategory;
        this.uri = uri;
        this.appId = appId;
        this.packageInfo = packageInfo;
        this.errorCode = errorCode;
        this.errorText = errorText;
        this.userState = userState;
        this.total = total;
        this.appName = appName;
        this.actionStatus = actionStatus;
        this.successNum = successNum;
        this.failedNum = failedNum;
    }

    /**
     * Parse a Json.
     * @param text Json text.
     * @return Data
     */
    public static DiagnosticPackageInstallerEventArguments parseJSON(String text) {
        // The nested packageInfo is built by DiagnosticPackageInfo's fastjson mapping, so its
        // dependencySummaries come back null even if the text contains them.
        return JSON.parseObject(text, DiagnosticPackageInstallerEventArguments.class);
    }

    public String getAction() {
        return this.action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getActionCategory() {
        return this.actionCategory;
    }

    public void setActionCategory(String actionCategory) {
        this.actionCategory = actionCategory;
    }

    public String getActionStatus() {
        return this.actionStatus;
    }

    public void setActionStatus(String actionStatus) {
        this.actionStatus = actionStatus;
    }

    public String getAppId() {
        return this.appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return this.appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public Integer getErrorCode() {
        return this.errorCode;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorText() {
        return this.errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    public Integer getFailedNum() {
        return this.failedNum;
    }

    public void setFailedNum(Integer failedNum) {
        this.failedNum = failedNum;
    }

    public DiagnosticPackageInfo getPackageInfo() {
        return this.packageInfo;
    }

    public void setPackageInfo(DiagnosticPackageInfo packageInfo) {
        this.packageInfo = packageInfo;
    }

    /**
     * A primitive boolean, so unlike the Integer counters it reads false, never null, when unset.
     */
    public boolean isPartialUpdate() {
        return this.partialUpdate;
    }

    public void setPartialUpdate(boolean partialUpdate) {
        this.partialUpdate = partialUpdate;
    }

    public Integer getSuccessNum() {
        return this.successNum;
    }

    public void setSuccessNum(Integer successNum) {
        this.successNum = successNum;
    }

    public Integer getTotal() {
        return this.total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public String getUri() {
        return this.uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getUserState() {
        return this.userState;
    }

    public void setUserState(String userState) {
        this.userState = userState;
    }

    /**
     * The nested packageInfo is serialized through its own getters, so the output includes its
     * culture-resolved entry assembly, computed with file-system lookups at this call.
     */
    public String toJSON() {
        return JSON.toJSONString(this);
    }

    /**
     * @brief action param
     */
    private String action;
    /**
     * @brief actionCategory param
     */
    private String actionCategory;
    private String uri;
    private String appId;
    private DiagnosticPackageInfo packageInfo;
    private Integer errorCode;
    private String errorText;
    private String userState;
    private Integer total;
    private String appName;
    private String actionStatus;
    /**
     * Number of installed packages.
     */
    private Integer successNum;
    /**
     * Number of failed packages.
     */
    private Integer failedNum;
    /**
     * Whether it is a partial update.
     */
    private boolean partialUpdate;
}
