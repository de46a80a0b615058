/*
 * Holds a bag of mostly nullable Boolean feature switches, service URI strings, mail settings,
 * string arrays and a string map, read from JSON by fromJSON and written back as JSON by toString.
 * The instance setters keep a changed flag recording whether any call altered a stored value. A
 * caller can set several values, test isChanged, then act and clear the flag with
 * setChanged(false). upgrade merges a reference profile into a stored one by assigning fields
 * directly, so it bypasses that flag and reports modification only through its return value. Three
 * static values, the ECU flash flag and two URIs, belong to no instance and are shared by every
 * caller in the process.
 */
package com.draronex.settings;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.Map;

/**
 * Java serialization carries only instance fields, so the three statics never travel with a
 * profile, while the non-transient changed flag does.
 */
public class ModelProfile implements Serializable {
    /**
     * These are named values for maintainDocType, but the field accepts any string: its setter and
     * upgrade both store whatever they are given.
     */
    public static final String MAINTAIN_DOC_DAIDA = "DAIDA";
    public static final String MAINTAIN_DOC_DRARONEX = "DRARONEX";

    /**
     * The three statics below are read and written only through the static accessors and are
     * excluded from JSON by the annotation. A null diagnosisEcuFlash means the flag has not been
     * decided yet; the two setter overloads treat that state differently.
     */
    @JSONField(deserialize = false, serialize = false)
    private static Boolean diagnosisEcuFlash;

    @JSONField(deserialize = false, serialize = false)
    private static String ecuDataUri;

    @JSONField(deserialize = false, serialize = false)
    private static String vinDatabaseUri;

    /**
     * Most properties are boxed so null can stand for a value that was never set. upgrade treats a
     * null target value as missing, and the getters return null as stored, so callers must check
     * before unboxing.
     */
    private Boolean a30SeriesApp;
    private Boolean bleVCI;

    /**
     * Dirty flag written by the instance setters and cleared only through setChanged. Once true it
     * stays true, because every setter skips its comparison while it is set.
     */
    @JSONField(deserialize = false, serialize = false)
    private boolean changed;
    private String character;
    private String cloudAppUpgradeUri;
    private String cloudCheckUIUri;
    private String cloudEcuDataBaseUri;
    private String cloudLogServiceUri;
    private String cloudOSSServiceUri;
    private String cloudOSSUploadBaseUri;
    private String cloudPadServiceUri;
    private String cloudResRequestUri;
    private String cloudUpgradeServiceUri;
    /**
     * In upgrade this map is fill-if-missing like the three arrays and vciIntegrated: once the
     * target holds a map, a differing source map does not replace it.
     */
    private Map<String, String> cultures;
    private String customSerialPort;
    private Boolean downloadVciModel;
    private String dtcOnlineServiceUri;
    private String emailSendUri;
    private String idmUrlHead;
    private Boolean ignoreDownloadVci;
    private String mailAccount;
    private String mailHost;
    private String mailPassword;
    private Integer mailPort;
    private String maintainDocType;
    private Boolean noSupportNewReport;
    private Integer prodMacro;
    private Boolean rwXml;
    /**
     * selfTestList, ttys and unitList are stored and returned as the same array instances, never
     * copied. Their setters compare by reference rather than by contents.
     */
    private String[] selfTestList;
    private String staticResourceBaseUri;
    private Boolean supportAdas;
    private Boolean supportArm64;
    private Boolean supportBPIC;
    private Boolean supportBackKey;
    private Boolean supportEndoscope;
    private Boolean supportImmoBox;
    private Boolean supportKC501;
    private Boolean supportNativeStream;
    private Boolean supportNewReport;
    private Boolean supportNewStream;
    private Boolean supportOBDPreview;
    private Boolean supportOpenPower;
    private Boolean supportPDFFile;
    private Boolean supportRebootBlueTooth;
    private Boolean supportRebootVic;
    private Boolean supportResetAuth;
    private Boolean supportShowPrivacyPolicy;
    private Boolean supportTopology;
    private Boolean supportTpms;
    private Boolean supportUMengSDK;
    private Integer tryoutTimes;
    private String[] ttys;
    private String[] unitList;
    private String vciCheckingVerUri;
    private Boolean vciIntegrated;
    /**
     * This is the only field with an initializer, so a new instance reports FALSE here while every
     * other boxed field starts null. A setter call or upgrade can still make it null. It has a
     * setter but no getter in this class.
     */
    private Boolean supportSubscriptionService = Boolean.FALSE;

    /**
     * Collapses the three states of the shared flag to a primitive, reading unset (null) as false.
     * getDiagnosisEcuFlash exposes the null so a caller can tell unset from false.
     */
    public static boolean isDiagnosisEcuFlash() {
        Boolean flash = diagnosisEcuFlash;
        if (flash == null) {
            return false;
        }
        return flash.booleanValue();
    }

    public static Boolean getDiagnosisEcuFlash() {
        return diagnosisEcuFlash;
    }

    /**
     * This boxed overload overwrites unconditionally, even with null, which returns the flag to
     * unset and lets the primitive overload set it again. Java picks this overload for a Boolean
     * argument and the other for a boolean, so the argument's static type decides which rule
     * applies.
     */
    public static void setDiagnosisEcuFlash(Boolean flash) {
        diagnosisEcuFlash = flash;
    }

    /** Sets the flag only if it has not been set yet. */
    public static void setDiagnosisEcuFlash(boolean flash) {
        // The first primitive call wins. After setDiagnosisEcuFlash(true), a later
        // setDiagnosisEcuFlash(false) is ignored until the boxed overload clears the flag to null.
        // The stored value is a fresh Boolean object, never the same reference as Boolean.TRUE or
        // Boolean.FALSE.
        if (diagnosisEcuFlash == null) {
            diagnosisEcuFlash = new Boolean(flash);
        }
    }

    public static String getEcuDataUri() {
        return ecuDataUri;
    }

    /**
     * No validation: a null or empty URI is stored as given and returned unchanged by
     * getEcuDataUri; setVinDatabaseUri behaves the same way.
     */
    public static void setEcuDataUri(String uri) {
        ecuDataUri = uri;
    }

    public static String getVinDatabaseUri() {
        return vinDatabaseUri;
    }

    public static void setVinDatabaseUri(String uri) {
        vinDatabaseUri = uri;
    }

    /**
     * A caller must handle null in two cases. The first is a null or empty string, which
     * TextUtils.isEmpty rejects before parsing. The second is any exception during parsing, which
     * is caught, printed and turned into null. Otherwise fastjson maps the JSON object onto a new
     * ModelProfile.
     */
    public static ModelProfile fromJSON(String json) {
        try {
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            return JSON.parseObject(json, ModelProfile.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies values from {@code source} into {@code target} where the target's are missing or differ.
     * Returns whether the target was modified.
     */
    public static boolean upgrade(ModelProfile source, ModelProfile target) {
        // With null on either side there is nothing to merge, so false is returned and neither
        // profile is touched.
        if (source == null || target == null) {
            return false;
        }
        // upgraded starts as whether vciIntegrated was missing, and every later block can only
        // turn it to true. vciIntegrated, the three arrays and the map follow a fill-if-missing
        // rule, so a target value in those survives even when the source differs.
        boolean upgraded = target.vciIntegrated == null;
        if (upgraded) {
            // Fields are written directly rather than through the setters. The target's changed
            // flag is therefore not updated, and a null source Boolean is stored as null instead
            // of being turned into FALSE. The return value is the only record of what this method
            // modified.
            target.vciIntegrated = source.vciIntegrated;
        }
        if (target.selfTestList == null) {
            upgraded = true;
            // The source array is assigned, not copied, so target and source share one array
            // object afterwards, and an element written through either is visible through both.
            target.selfTestList = source.selfTestList;
        }
        if (target.cultures == null) {
            upgraded = true;
            // A missing map is filled with the source's own map instance; a present map is kept
            // even if its entries differ from the source's.
            target.cultures = source.cultures;
        }
        if (target.unitList == null) {
            upgraded = true;
            target.unitList = source.unitList;
        }
        // From here most properties follow a source-wins rule: a null or different target value is
        // replaced by the source's. Example: target "a" and source "b" set the target to "b" and
        // upgraded to true; target "b" and source "b" change nothing.
        if (target.cloudPadServiceUri == null || !target.cloudPadServiceUri.equals(source.cloudPadServiceUri)) {
            upgraded = true;
            target.cloudPadServiceUri = source.cloudPadServiceUri;
        }
        if (target.cloudUpgradeServiceUri == null || !target.cloudUpgradeServiceUri.equals(source.cloudUpgradeServiceUri)) {
            upgraded = true;
            target.cloudUpgradeServiceUri = source.cloudUpgradeServiceUri;
        }
        if (target.cloudOSSServiceUri == null || !target.cloudOSSServiceUri.equals(source.cloudOSSServiceUri)) {
            upgraded = true;
            target.cloudOSSServiceUri = source.cloudOSSServiceUri;
        }
        if (target.cloudLogServiceUri == null || !target.cloudLogServiceUri.equals(source.cloudLogServiceUri)) {
            upgraded = true;
            target.cloudLogServiceUri = source.cloudLogServiceUri;
        }
        if (target.cloudOSSUploadBaseUri == null || !target.cloudOSSUploadBaseUri.equals(source.cloudOSSUploadBaseUri)) {
            upgraded = true;
            target.cloudOSSUploadBaseUri = source.cloudOSSUploadBaseUri;
        }
        // ttys sits among the source-wins blocks but uses the fill-if-missing rule, so an existing
        // target array is never replaced by the source's.
        if (target.ttys == null) {
            upgraded = true;
            target.ttys = source.ttys;
        }
        // When the target holds a value, it is compared with the source's through equals, so a
        // missing source value counts as different and is copied over. The same applies to every
        // boxed equals comparison below.
        if (target.supportImmoBox == null || !target.supportImmoBox.equals(source.supportImmoBox)) {
            upgraded = true;
            target.supportImmoBox = source.supportImmoBox;
        }
        if (target.staticResourceBaseUri == null || !target.staticResourceBaseUri.equals(source.staticResourceBaseUri)) {
            upgraded = true;
            target.staticResourceBaseUri = source.staticResourceBaseUri;
        }
        if (target.supportKC501 == null || !target.supportKC501.equals(source.supportKC501)) {
            upgraded = true;
            target.supportKC501 = source.supportKC501;
        }
        // Host, port, account and password are compared one by one, so a source that differs only
        // in its port replaces only mailPort and leaves the other three as they were.
        if (target.mailHost == null || !target.mailHost.equals(source.mailHost)) {
            upgraded = true;
            target.mailHost = source.mailHost;
        }
        // The Integer values are compared with equals, so two different Integer objects holding
        // 25 count as equal and do not trigger a copy.
        if (target.mailPort == null || !target.mailPort.equals(source.mailPort)) {
            upgraded = true;
            target.mailPort = source.mailPort;
        }
        if (target.mailAccount == null || !target.mailAccount.equals(source.mailAccount)) {
            upgraded = true;
            target.mailAccount = source.mailAccount;
        }
        if (target.mailPassword == null || !target.mailPassword.equals(source.mailPassword)) {
            upgraded = true;
            target.mailPassword = source.mailPassword;
        }
        if (target.cloudEcuDataBaseUri == null || !target.cloudEcuDataBaseUri.equals(source.cloudEcuDataBaseUri)) {
            upgraded = true;
            target.cloudEcuDataBaseUri = source.cloudEcuDataBaseUri;
        }
        // Any string is copied as is, including one that matches neither MAINTAIN_DOC constant.
        if (target.maintainDocType == null || !target.maintainDocType.equals(source.maintainDocType)) {
            upgraded = true;
            target.maintainDocType = source.maintainDocType;
        }
        if (target.tryoutTimes == null || !target.tryoutTimes.equals(source.tryoutTimes)) {
            upgraded = true;
            target.tryoutTimes = source.tryoutTimes;
        }
        if (target.cloudCheckUIUri == null || !target.cloudCheckUIUri.equals(source.cloudCheckUIUri)) {
            upgraded = true;
            target.cloudCheckUIUri = source.cloudCheckUIUri;
        }
        if (target.cloudAppUpgradeUri == null || !target.cloudAppUpgradeUri.equals(source.cloudAppUpgradeUri)) {
            upgraded = true;
            target.cloudAppUpgradeUri = source.cloudAppUpgradeUri;
        }
        if (target.cloudResRequestUri == null || !target.cloudResRequestUri.equals(source.cloudResRequestUri)) {
            upgraded = true;
            target.cloudResRequestUri = source.cloudResRequestUri;
        }
        if (target.supportOBDPreview == null || !target.supportOBDPreview.equals(source.supportOBDPreview)) {
            upgraded = true;
            target.supportOBDPreview = source.supportOBDPreview;
        }
        if (target.dtcOnlineServiceUri == null || !target.dtcOnlineServiceUri.equals(source.dtcOnlineServiceUri)) {
            upgraded = true;
            target.dtcOnlineServiceUri = source.dtcOnlineServiceUri;
        }
        if (target.supportEndoscope == null || !target.supportEndoscope.equals(source.supportEndoscope)) {
            upgraded = true;
            target.supportEndoscope = source.supportEndoscope;
        }
        if (target.bleVCI == null || !target.bleVCI.equals(source.bleVCI)) {
            upgraded = true;
            target.bleVCI = source.bleVCI;
        }
        if (target.prodMacro == null || !target.prodMacro.equals(source.prodMacro)) {
            upgraded = true;
            target.prodMacro = source.prodMacro;
        }
        // TextUtils.equals treats two nulls as equal, but the null test in front already sends a
        // null target to the copy. For a non-null target this gives the same answer as
        // String.equals; the two blocks after it work the same way.
        if (target.vciCheckingVerUri == null || !TextUtils.equals(target.vciCheckingVerUri, source.vciCheckingVerUri)) {
            upgraded = true;
            target.vciCheckingVerUri = source.vciCheckingVerUri;
        }
        if (target.character == null || !TextUtils.equals(target.character, source.character)) {
            upgraded = true;
            target.character = source.character;
        }
        if (target.idmUrlHead == null || !TextUtils.equals(target.idmUrlHead, source.idmUrlHead)) {
            upgraded = true;
            target.idmUrlHead = source.idmUrlHead;
        }
        // Unlike its neighbours, this test uses != on the boxed values, which compares object
        // identity. It counts as equal only when both fields hold the same Boolean object, such as
        // the shared Boolean.TRUE. A distinct object with the same value is treated as different
        // and copied.
        if (target.downloadVciModel == null || target.downloadVciModel != source.downloadVciModel) {
            upgraded = true;
            target.downloadVciModel = source.downloadVciModel;
        }
        if (target.supportNewStream == null || !target.supportNewStream.equals(source.supportNewStream)) {
            upgraded = true;
            target.supportNewStream = source.supportNewStream;
        }
        if (target.supportAdas == null || !target.supportAdas.equals(source.supportAdas)) {
            upgraded = true;
            target.supportAdas = source.supportAdas;
        }
        if (target.supportRebootVic == null || !target.supportRebootVic.equals(source.supportRebootVic)) {
            upgraded = true;
            target.supportRebootVic = source.supportRebootVic;
        }
        if (target.ignoreDownloadVci == null || !target.ignoreDownloadVci.equals(source.ignoreDownloadVci)) {
            upgraded = true;
            target.ignoreDownloadVci = source.ignoreDownloadVci;
        }
        if (target.supportArm64 == null || !target.supportArm64.equals(source.supportArm64)) {
            upgraded = true;
            target.supportArm64 = source.supportArm64;
        }
        if (target.a30SeriesApp == null || !target.a30SeriesApp.equals(source.a30SeriesApp)) {
            upgraded = true;
            target.a30SeriesApp = source.a30SeriesApp;
        }
        if (target.supportRebootBlueTooth == null || !target.supportRebootBlueTooth.equals(source.supportRebootBlueTooth)) {
            upgraded = true;
            target.supportRebootBlueTooth = source.supportRebootBlueTooth;
        }
        if (target.customSerialPort == null || !TextUtils.equals(target.customSerialPort, source.customSerialPort)) {
            upgraded = true;
            target.customSerialPort = source.customSerialPort;
        }
        if (target.supportBPIC == null || !target.supportBPIC.equals(source.supportBPIC)) {
            upgraded = true;
            target.supportBPIC = source.supportBPIC;
        }
        if (target.supportShowPrivacyPolicy == null || !target.supportShowPrivacyPolicy.equals(source.supportShowPrivacyPolicy)) {
            upgraded = true;
            target.supportShowPrivacyPolicy = source.supportShowPrivacyPolicy;
        }
        if (target.emailSendUri == null || !target.emailSendUri.equals(source.emailSendUri)) {
            upgraded = true;
            target.emailSendUri = source.emailSendUri;
        }
        if (target.supportTopology == null || !target.supportTopology.equals(source.supportTopology)) {
            upgraded = true;
            target.supportTopology = source.supportTopology;
        }
        if (target.rwXml == null || !target.rwXml.equals(source.rwXml)) {
            upgraded = true;
            target.rwXml = source.rwXml;
        }
        if (target.noSupportNewReport == null || !target.noSupportNewReport.equals(source.noSupportNewReport)) {
            upgraded = true;
            target.noSupportNewReport = source.noSupportNewReport;
        }
        if (target.supportResetAuth == null || !target.supportResetAuth.equals(source.supportResetAuth)) {
            upgraded = true;
            target.supportResetAuth = source.supportResetAuth;
        }
        if (target.supportPDFFile == null || !target.supportPDFFile.equals(source.supportPDFFile)) {
            upgraded = true;
            target.supportPDFFile = source.supportPDFFile;
        }
        if (target.supportNativeStream == null || !target.supportNativeStream.equals(source.supportNativeStream)) {
            upgraded = true;
            target.supportNativeStream = source.supportNativeStream;
        }
        if (target.supportTpms == null || !target.supportTpms.equals(source.supportTpms)) {
            upgraded = true;
            target.supportTpms = source.supportTpms;
        }
        if (target.supportUMengSDK == null || !target.supportUMengSDK.equals(source.supportUMengSDK)) {
            upgraded = true;
            target.supportUMengSDK = source.supportUMengSDK;
        }
        if (target.supportNewReport == null || !target.supportNewReport.equals(source.supportNewReport)) {
            upgraded = true;
            target.supportNewReport = source.supportNewReport;
        }
        if (target.supportBackKey == null || !target.supportBackKey.equals(source.supportBackKey)) {
            upgraded = true;
            target.supportBackKey = source.supportBackKey;
        }
        if (target.supportOpenPower == null || !target.supportOpenPower.equals(source.supportOpenPower)) {
            upgraded = true;
            target.supportOpenPower = source.supportOpenPower;
        }
        // The last block inverts the pattern. An equal non-null target returns the running result;
        // otherwise the source value is copied and true is returned, whatever earlier blocks
        // found. Example: target FALSE and source null are unequal, so the target becomes null and
        // the call returns true. Target FALSE and source FALSE with no other difference returns
        // false.
        if (target.supportSubscriptionService != null && target.supportSubscriptionService.equals(source.supportSubscriptionService)) {
            return upgraded;
        }
        target.supportSubscriptionService = source.supportSubscriptionService;
        return true;
    }

    /**
     * Getters return the stored object itself, with no default: null when unset, and for Boolean
     * and Integer properties the caller must check before unboxing.
     */
    public Boolean getVciIntegrated() {
        return this.vciIntegrated;
    }

    /**
     * The returned array is the profile's own instance, so writing into it alters this profile
     * without going through setSelfTestList and without touching changed.
     */
    public String[] getSelfTestList() {
        return this.selfTestList;
    }

    public Map<String, String> getCultures() {
        return this.cultures;
    }

    public String getCloudPadServiceUri() {
        return this.cloudPadServiceUri;
    }

    public String getCloudUpgradeServiceUri() {
        return this.cloudUpgradeServiceUri;
    }

    public Boolean getSupportImmoBox() {
        return this.supportImmoBox;
    }

    public String getCloudLogServiceUri() {
        return this.cloudLogServiceUri;
    }

    public String getCloudOSSUploadBaseUri() {
        return this.cloudOSSUploadBaseUri;
    }

    public String getCloudOSSServiceUri() {
        return this.cloudOSSServiceUri;
    }

    public String[] getTtys() {
        return this.ttys;
    }

    public String getStaticResourceBaseUri() {
        return this.staticResourceBaseUri;
    }

    public Boolean getSupportKC501() {
        return this.supportKC501;
    }

    public String getCloudEcuDataBaseUri() {
        return this.cloudEcuDataBaseUri;
    }

    public String getMailHost() {
        return this.mailHost;
    }

    public Integer getMailPort() {
        return this.mailPort;
    }

    public String getMailAccount() {
        return this.mailAccount;
    }

    public String getMailPassword() {
        return this.mailPassword;
    }

    public String getMaintainDocType() {
        return this.maintainDocType;
    }

    public Integer getTryoutTimes() {
        return this.tryoutTimes;
    }

    public String getCloudCheckUIUri() {
        return this.cloudCheckUIUri;
    }

    public String getCloudAppUpgradeUri() {
        return this.cloudAppUpgradeUri;
    }

    public String getCloudResRequestUri() {
        return this.cloudResRequestUri;
    }

    public Boolean getSupportOBDPreview() {
        return this.supportOBDPreview;
    }

    public String getDtcOnlineServiceUri() {
        return this.dtcOnlineServiceUri;
    }

    public String[] getUnitList() {
        return this.unitList;
    }

    public Boolean getSupportEndoscope() {
        return this.supportEndoscope;
    }

    public String getCharacter() {
        return this.character;
    }

    public String getIdmUrlHead() {
        return this.idmUrlHead;
    }

    public Boolean getSupportBPIC() {
        return this.supportBPIC;
    }

    public String getEmailSendUri() {
        return this.emailSendUri;
    }

    public String getCustomSerialPort() {
        return this.customSerialPort;
    }

    public Boolean getBleVCI() {
        return this.bleVCI;
    }

    public Boolean getDownloadVciModel() {
        return this.downloadVciModel;
    }

    public String getVciCheckingVerUri() {
        return this.vciCheckingVerUri;
    }

    public Integer getProdMacro() {
        return this.prodMacro;
    }

    public Boolean getRwXml() {
        return this.rwXml;
    }

    /**
     * This is the setter pattern used throughout. If changed is already true it stays true and no
     * comparison runs; otherwise changed records whether this call alters the stored value.
     * Because null is first turned into FALSE, the else branch always yields true, so any call on
     * an unset field marks the profile changed. Example: the field is null and the call passes
     * null, so FALSE is stored and changed becomes true.
     */
    public void setDownloadVciModel(Boolean downloadVciModel) {
        if (downloadVciModel == null) {
            downloadVciModel = Boolean.FALSE;
        }
        if (!this.changed) {
            Boolean current = this.downloadVciModel;
            if (current != null) {
                // With the field holding FALSE, passing null or FALSE leaves changed false, while
                // passing TRUE sets it.
                this.changed = !current.equals(downloadVciModel);
            } else {
                this.changed = downloadVciModel != null;
            }
        }
        this.downloadVciModel = downloadVciModel;
    }

    /**
     * Same null-to-FALSE rule. Comparing booleanValue() gives the same result as equals here
     * because neither operand can be null in that branch.
     */
    public void setVciIntegrated(Boolean vciIntegrated) {
        if (vciIntegrated == null) {
            vciIntegrated = Boolean.FALSE;
        }
        if (!this.changed) {
            Boolean current = this.vciIntegrated;
            if (current != null) {
                this.changed = current.booleanValue() != vciIntegrated.booleanValue();
            } else {
                this.changed = vciIntegrated != null;
            }
        }
        this.vciIntegrated = vciIntegrated;
    }

    /**
     * Arrays are compared by reference. A new array with the same elements still marks the profile
     * changed, while the same array passed back after its elements were edited does not.
     */
    public void setSelfTestList(String[] selfTestList) {
        if (!this.changed) {
            String[] current = this.selfTestList;
            if (current != null) {
                this.changed = current != selfTestList;
            } else {
                this.changed = selfTestList != null;
            }
        }
        this.selfTestList = selfTestList;
    }

    /**
     * The map uses the same reference comparison as the array setters, so a new map with equal
     * entries counts as a change.
     */
    public void setCultures(Map<String, String> cultures) {
        if (!this.changed) {
            Map<String, String> current = this.cultures;
            if (current != null) {
                this.changed = current != cultures;
            } else {
                this.changed = cultures != null;
            }
        }
        this.cultures = cultures;
    }

    /**
     * String setters store null as given. On a null field, null leaves changed false. On a
     * non-null field, null sets changed, because equals(null) is false. Example: field "a" and
     * argument null give changed true and a null field.
     */
    public void setCloudPadServiceUri(String cloudPadServiceUri) {
        if (!this.changed) {
            String current = this.cloudPadServiceUri;
            if (current != null) {
                this.changed = !current.equals(cloudPadServiceUri);
            } else {
                this.changed = cloudPadServiceUri != null;
            }
        }
        this.cloudPadServiceUri = cloudPadServiceUri;
    }

    public void setCloudUpgradeServiceUri(String cloudUpgradeServiceUri) {
        if (!this.changed) {
            String current = this.cloudUpgradeServiceUri;
            if (current != null) {
                this.changed = !current.equals(cloudUpgradeServiceUri);
            } else {
                this.changed = cloudUpgradeServiceUri != null;
            }
        }
        this.cloudUpgradeServiceUri = cloudUpgradeServiceUri;
    }

    /**
     * After this setter runs, the field can no longer be null, although upgrade may still write
     * null into it from a source that lacks the value.
     */
    public void setSupportImmoBox(Boolean supportImmoBox) {
        if (supportImmoBox == null) {
            supportImmoBox = Boolean.FALSE;
        }
        if (!this.changed) {
            Boolean current = this.supportImmoBox;
            if (current != null) {
                this.changed = current.booleanValue() != supportImmoBox.booleanValue();
            } else {
                this.changed = supportImmoBox != null;
            }
        }
        this.supportImmoBox = supportImmoBox;
    }

    public void setCloudLogServiceUri(String cloudLogServiceUri) {
        if (!this.changed) {
            String current = this.cloudLogServiceUri;
            if (current != null) {
                this.changed = !current.equals(cloudLogServiceUri);
            } else {
                this.changed = cloudLogServiceUri != null;
            }
        }
        this.cloudLogServiceUri = cloudLogServiceUri;
    }

    public void setCloudOSSUploadBaseUri(String cloudOSSUploadBaseUri) {
        if (!this.changed) {
            String current = this.cloudOSSUploadBaseUri;
            if (current != null) {
                this.changed = !current.equals(cloudOSSUploadBaseUri);
            } else {
                this.changed = cloudOSSUploadBaseUri != null;
            }
        }
        this.cloudOSSUploadBaseUri = cloudOSSUploadBaseUri;
    }

    public void setCloudOSSServiceUri(String cloudOSSServiceUri) {
        if (!this.changed) {
            String current = this.cloudOSSServiceUri;
            if (current != null) {
                this.changed = !current.equals(cloudOSSServiceUri);
            } else {
                this.changed = cloudOSSServiceUri != null;
            }
        }
        this.cloudOSSServiceUri = cloudOSSServiceUri;
    }

    public void setTtys(String[] ttys) {
        if (!this.changed) {
            String[] current = this.ttys;
            if (current != null) {
                this.changed = current != ttys;
            } else {
                this.changed = ttys != null;
            }
        }
        this.ttys = ttys;
    }

    public void setStaticResourceBaseUri(String staticResourceBaseUri) {
        if (!this.changed) {
            String current = this.staticResourceBaseUri;
            if (current != null) {
                this.changed = !current.equals(staticResourceBaseUri);
            } else {
                this.changed = staticResourceBaseUri != null;
            }
        }
        this.staticResourceBaseUri = staticResourceBaseUri;
    }

    public void setSupportKC501(Boolean supportKC501) {
        if (supportKC501 == null) {
            supportKC501 = Boolean.FALSE;
        }
        if (!this.changed) {
            Boolean current = this.supportKC501;
            if (current != null) {
                this.changed = current.booleanValue() != supportKC501.booleanValue();
            } else {
                this.changed = supportKC501 != null;
            }
        }
        this.supportKC501 = supportKC501;
    }

    public void setCloudEcuDataBaseUri(String cloudEcuDataBaseUri) {
        if (!this.changed) {
            String current = this.cloudEcuDataBaseUri;
            if (current != null) {
                this.changed = !current.equals(cloudEcuDataBaseUri);
            } else {
                this.changed = cloudEcuDataBaseUri != null;
            }
        }
        this.cloudEcuDataBaseUri = cloudEcuDataBaseUri;
    }

    public void setMailHost(String mailHost) {
        if (!this.changed) {
            String current = this.mailHost;
            if (current != null) {
                this.changed = !current.equals(mailHost);
            } else {
                this.changed = mailHost != null;
            }
        }
        this.mailHost = mailHost;
    }

    /**
     * Integer values are not normalized. A null argument is stored, and it marks changed only if a
     * port had been set before.
     */
    public void setMailPort(Integer mailPort) {
        if (!this.changed) {
            Integer current = this.mailPort;
            if (current != null) {
                this.changed = !current.equals(mailPort);
            } else {
                this.changed = mailPort != null;
            }
        }
        this.mailPort = mailPort;
    }

    public void setMailAccount(String mailAccount) {
        if (!this.changed) {
            String current = this.mailAccount;
            if (current != null) {
                this.changed = !current.equals(mailAccount);
            } else {
                this.changed = mailAccount != null;
            }
        }
        this.mailAccount = mailAccount;
    }

    public void setMailPassword(String mailPassword) {
        if (!this.changed) {
            String current = this.mailPassword;
            if (current != null) {
                this.changed = !current.equals(mailPassword);
            } else {
                this.changed = mailPassword != null;
            }
        }
        this.mailPassword = mailPassword;
    }

    public void setMaintainDocType(String maintainDocType) {
        if (!this.changed) {
            String current = this.maintainDocType;
            if (current != null) {
                this.changed = !current.equals(maintainDocType);
            } else {
                this.changed = maintainDocType != null;
            }
        }
        this.maintainDocType = maintainDocType;
    }

    public void setTryoutTimes(Integer tryoutTimes) {
        if (!this.changed) {
            Integer current = this.tryoutTimes;
            if (current != null) {
                this.changed = !current.equals(tryoutTimes);
            } else {
                this.changed = tryoutTimes != null;
            }
        }
        this.tryoutTimes = tryoutTimes;
    }

    public void setCloudCheckUIUri(String cloudCheckUIUri) {
        if (!this.changed) {
            String current = this.cloudCheckUIUri;
            if (current != null) {
                this.changed = !current.equals(cloudCheckUIUri);
            } else {
                this.changed = cloudCheckUIUri != null;
            }
        }
        this.cloudCheckUIUri = cloudCheckUIUri;
    }

    public void setCloudAppUpgradeUri(String cloudAppUpgradeUri) {
        if (!this.changed) {
            String current = this.cloudAppUpgradeUri;
            if (current != null) {
                this.changed = !current.equals(cloudAppUpgradeUri);
            } else {
                this.changed = cloudAppUpgradeUri != null;
            }
        }
        this.cloudAppUpgradeUri = cloudAppUpgradeUri;
    }

    public void setCloudResRequestUri(String cloudResRequestUri) {
        if (!this.changed) {
            String current = this.cloudResRequestUri;
            if (current != null) {
                this.changed = !current.equals(cloudResRequestUri);
            } else {
                this.changed = cloudResRequestUri != null;
            }
        }
        this.cloudResRequestUri = cloudResRequestUri;
    }

    public void setSupportOBDPreview(Boolean supportOBDPreview) {
        if (supportOBDPreview == null) {
            supportOBDPreview = Boolean.FALSE;
        }
        if (!this.changed) {
            Boolean current = this.supportOBDPreview;
            if (current != null) {
                this.changed = current.booleanValue() != supportOBDPreview.booleanValue();
            } else {
                this.changed = supportOBDPreview != null;
            }
        }
        this.supportOBDPreview = supportOBDPreview;
    }

    public void setDtcOnlineServiceUri(String dtcOnlineServiceUri) {
        if (!this.changed) {
            String current = this.dtcOnlineServiceUri;
            if (current != null) {
                this.changed = !current.equals(dtcOnlineServiceUri);
            } else {
                this.changed = dtcOnlineServiceUri != null;
            }
        }
        this.dtcOnlineServiceUri = dtcOnlineServiceUri;
    }

    public void setUnitList(String[] unitList) {
        if (!this.changed) {
            String[] current = this.unitList;
            if (current != null) {
                this.changed = current != unitList;
            } else {
                this.changed = unitList != null;
            }
        }
        this.unitList = unitList;
    }

    public void setSupportEndoscope(Boolean supportEndoscope) {
        if (supportEndoscope == null) {
            supportEndoscope = Boolean.FALSE;
        }
        if (!this.changed) {
            Boolean current = this.supportEndoscope;
            if (current != null) {
                this.changed = current.booleanValue() != supportEndoscope.booleanValue();
            } else {
                this.changed = supportEndoscope != null;
            }
        }
        this.supportEndoscope = supportEndoscope;
    }

    public void setCharacter(String character) {
        if (!this.changed) {
            String current = this.character;
            if (current != null) {
                this.changed = !current.equals(character);
            } else {
                this.changed = character != null;
            }
        }
        this.character = character;
    }

    public void setIdmUrlHead(String idmUrlHead) {
        if (!this.changed) {
            String current = this.idmUrlHead;
            if (current != null) {
                this.changed = !current.equals(idmUrlHead);
            } else {
                this.changed = idmUrlHead != null;
            }
        }
        this.idmUrlHead = idmUrlHead;
    }

    /**
     * Unlike the setters that turn null into FALSE, this setter and several later Boolean setters
     * store null as given, so the getter can return null afterwards. On an unset field, a null
     * argument leaves changed false.
     */
    public void setSupportBPIC(Boolean supportBPIC) {
        if (!this.changed) {
            Boolean current = this.supportBPIC;
            if (current != null) {
                this.changed = !current.equals(supportBPIC);
            } else {
                this.changed = supportBPIC != null;
            }
        }
        this.supportBPIC = supportBPIC;
    }

    public void setEmailSendUri(String emailSendUri) {
        if (!this.changed) {
            String current = this.emailSendUri;
            if (current != null) {
                this.changed = !current.equals(emailSendUri);
            } else {
                this.changed = emailSendUri != null;
            }
        }
        this.emailSendUri = emailSendUri;
    }

    public void setProdMacro(Integer prodMacro) {
        if (!this.changed) {
            Integer current = this.prodMacro;
            if (current != null) {
                this.changed = !current.equals(prodMacro);
            } else {
                this.changed = prodMacro != null;
            }
        }
        this.prodMacro = prodMacro;
    }

    public void setRwXml(Boolean rwXml) {
        if (!this.changed) {
            Boolean current = this.rwXml;
            if (current != null) {
                this.changed = !current.equals(rwXml);
            } else {
                this.changed = rwXml != null;
            }
        }
        this.rwXml = rwXml;
    }

    public void setVciCheckingVerUri(String vciCheckingVerUri) {
        if (!this.changed) {
            String current = this.vciCheckingVerUri;
            if (current != null) {
                this.changed = !current.equals(vciCheckingVerUri);
            } else {
                this.changed = vciCheckingVerUri != null;
            }
        }
        this.vciCheckingVerUri = vciCheckingVerUri;
    }

    public void setCustomSerialPort(String customSerialPort) {
        if (!this.changed) {
            String current = this.customSerialPort;
            if (current != null) {
                this.changed = !current.equals(customSerialPort);
            } else {
                this.changed = customSerialPort != null;
            }
        }
        this.customSerialPort = customSerialPort;
    }

    public void setBleVCI(Boolean bleVCI) {
        if (bleVCI == null) {
            bleVCI = Boolean.FALSE;
        }
        if (!this.changed) {
            Boolean current = this.bleVCI;
            if (current != null) {
                this.changed = current.booleanValue() != bleVCI.booleanValue();
            } else {
                this.changed = bleVCI != null;
            }
        }
        this.bleVCI = bleVCI;
    }

    public Boolean getSupportResetAuth() {
        return this.supportResetAuth;
    }

    public void setSupportResetAuth(Boolean supportResetAuth) {
        if (!this.changed) {
            Boolean current = this.supportResetAuth;
            if (current != null) {
                this.changed = !current.equals(supportResetAuth);
            } else {
                this.changed = supportResetAuth != null;
            }
        }
        this.supportResetAuth = supportResetAuth;
    }

    public Boolean getSupportPDFFile() {
        return this.supportPDFFile;
    }

    public void setSupportPDFFile(Boolean supportPDFFile) {
        if (supportPDFFile == null) {
            supportPDFFile = Boolean.FALSE;
        }
        if (!this.changed) {
            Boolean current = this.supportPDFFile;
            if (current != null) {
                this.changed = current.booleanValue() != supportPDFFile.booleanValue();
            } else {
                this.changed = supportPDFFile != null;
            }
        }
        this.supportPDFFile = supportPDFFile;
    }

    public Boolean getSupportNativeStream() {
        return this.supportNativeStream;
    }

    public void setSupportNativeStream(Boolean supportNativeStream) {
        if (supportNativeStream == null) {
            supportNativeStream = Boolean.FALSE;
        }
        if (!this.changed) {
            Boolean current = this.supportNativeStream;
            if (current != null) {
                // Comparing with equals after normalizing gives the same result as the
                // booleanValue test in setSupportPDFFile, because neither operand is null here.
                this.changed = !current.equals(supportNativeStream);
            } else {
                this.changed = supportNativeStream != null;
            }
        }
        this.supportNativeStream = supportNativeStream;
    }

    public Boolean getSupportTopology() {
        return this.supportTopology;
    }

    public void setSupportTopology(Boolean supportTopology) {
        if (!this.changed) {
            Boolean current = this.supportTopology;
            if (current != null) {
                this.changed = !current.equals(supportTopology);
            } else {
                this.changed = supportTopology != null;
            }
        }
        this.supportTopology = supportTopology;
    }

    public Boolean getA30SeriesApp() {
        return this.a30SeriesApp;
    }

    public void setA30SeriesApp(Boolean a30SeriesApp) {
        if (a30SeriesApp == null) {
            a30SeriesApp = Boolean.FALSE;
        }
        if (!this.changed) {
            Boolean current = this.a30SeriesApp;
            if (current != null) {
                this.changed = !current.equals(a30SeriesApp);
            } else {
                this.changed = a30SeriesApp != null;
            }
        }
        this.a30SeriesApp = a30SeriesApp;
    }

    public Boolean getSupportRebootBlueTooth() {
        return this.supportRebootBlueTooth;
    }

    public void setSupportRebootBlueTooth(Boolean supportRebootBlueTooth) {
        if (supportRebootBlueTooth == null) {
            supportRebootBlueTooth = Boolean.FALSE;
        }
        if (!this.changed) {
            Boolean current = this.supportRebootBlueTooth;
            if (current != null) {
                this.changed = !current.equals(supportRebootBlueTooth);
            } else {
                this.changed = supportRebootBlueTooth != null;
            }
        }
        this.supportRebootBlueTooth = supportRebootBlueTooth;
    }

    public Boolean getSupportArm64() {
        return this.supportArm64;
    }

    public void setSupportArm64(Boolean supportArm64) {
        if (!this.changed) {
            Boolean current = this.supportArm64;
            if (current != null) {
                this.changed = !current.equals(supportArm64);
            } else {
                this.changed = supportArm64 != null;
            }
        }
        this.supportArm64 = supportArm64;
    }

    public Boolean getIgnoreDownloadVci() {
        return this.ignoreDownloadVci;
    }

    public void setIgnoreDownloadVci(Boolean ignoreDownloadVci) {
        if (!this.changed) {
            Boolean current = this.ignoreDownloadVci;
            if (current != null) {
                this.changed = !current.equals(ignoreDownloadVci);
            } else {
                this.changed = ignoreDownloadVci != null;
            }
        }
        this.ignoreDownloadVci = ignoreDownloadVci;
    }

    public Boolean getSupportRebootVic() {
        return this.supportRebootVic;
    }

    public void setSupportRebootVic(Boolean supportRebootVic) {
        if (supportRebootVic == null) {
            supportRebootVic = Boolean.FALSE;
        }
        if (!this.changed) {
            Boolean current = this.supportRebootVic;
            if (current != null) {
                this.changed = !current.equals(supportRebootVic);
            } else {
                this.changed = supportRebootVic != null;
            }
        }
        this.supportRebootVic = supportRebootVic;
    }

    public Boolean getSupportAdas() {
        return this.supportAdas;
    }

    public void setSupportAdas(Boolean supportAdas) {
        if (supportAdas == null) {
            supportAdas = Boolean.FALSE;
        }
        if (!this.changed) {
            Boolean current = this.supportAdas;
            if (current != null) {
                this.changed = !current.equals(supportAdas);
            } else {
                this.changed = supportAdas != null;
            }
        }
        this.supportAdas = supportAdas;
    }

    public Boolean getSupportNewStream() {
        return this.supportNewStream;
    }

    public void setSupportNewStream(Boolean supportNewStream) {
        if (supportNewStream == null) {
            supportNewStream = Boolean.FALSE;
        }
        if (!this.changed) {
            Boolean current = this.supportNewStream;
            if (current != null) {
                this.changed = !current.equals(supportNewStream);
            } else {
                this.changed = supportNewStream != null;
            }
        }
        this.supportNewStream = supportNewStream;
    }

    public Boolean getSupportNewReport() {
        return this.supportNewReport;
    }

    public void setSupportNewReport(Boolean supportNewReport) {
        if (!this.changed) {
            Boolean current = this.supportNewReport;
            if (current != null) {
                this.changed = !current.equals(supportNewReport);
            } else {
                this.changed = supportNewReport != null;
            }
        }
        this.supportNewReport = supportNewReport;
    }

    public Boolean getSupportUMengSDK() {
        return this.supportUMengSDK;
    }

    public void setSupportUMengSDK(Boolean supportUMengSDK) {
        if (!this.changed) {
            Boolean current = this.supportUMengSDK;
            if (current != null) {
                this.changed = !current.equals(supportUMengSDK);
            } else {
                this.changed = supportUMengSDK != null;
            }
        }
        this.supportUMengSDK = supportUMengSDK;
    }

    public Boolean getSupportBackKey() {
        return this.supportBackKey;
    }

    public void setSupportBackKey(Boolean supportBackKey) {
        if (!this.changed) {
            Boolean current = this.supportBackKey;
            if (current != null) {
                this.changed = !current.equals(supportBackKey);
            } else {
                this.changed = supportBackKey != null;
            }
        }
        this.supportBackKey = supportBackKey;
    }

    public Boolean getSupportShowPrivacyPolicy() {
        return this.supportShowPrivacyPolicy;
    }

    public void setSupportShowPrivacyPolicy(Boolean supportShowPrivacyPolicy) {
        if (!this.changed) {
            Boolean current = this.supportShowPrivacyPolicy;
            if (current != null) {
                this.changed = !current.equals(supportShowPrivacyPolicy);
            } else {
                this.changed = supportShowPrivacyPolicy != null;
            }
        }
        this.supportShowPrivacyPolicy = supportShowPrivacyPolicy;
    }

    public Boolean getSupportTpms() {
        return this.supportTpms;
    }

    public void setSupportTpms(Boolean supportTpms) {
        if (!this.changed) {
            Boolean current = this.supportTpms;
            if (current != null) {
                this.changed = !current.equals(supportTpms);
            } else {
                this.changed = supportTpms != null;
            }
        }
        this.supportTpms = supportTpms;
    }

    public Boolean getNoSupportNewReport() {
        return this.noSupportNewReport;
    }

    public void setNoSupportNewReport(Boolean noSupportNewReport) {
        if (noSupportNewReport == null) {
            noSupportNewReport = Boolean.FALSE;
        }
        if (!this.changed) {
            Boolean current = this.noSupportNewReport;
            if (current != null) {
                this.changed = current.booleanValue() != noSupportNewReport.booleanValue();
            } else {
                this.changed = noSupportNewReport != null;
            }
        }
        this.noSupportNewReport = noSupportNewReport;
    }

    /**
     * This setter can put null back into a field whose initializer otherwise avoids it. upgrade's
     * final block then treats the target as missing, copies the source value and returns true.
     */
    public void setSupportSubscriptionService(Boolean supportSubscriptionService) {
        if (!this.changed) {
            Boolean current = this.supportSubscriptionService;
            if (current != null) {
                this.changed = !current.equals(supportSubscriptionService);
            } else {
                this.changed = supportSubscriptionService != null;
            }
        }
        this.supportSubscriptionService = supportSubscriptionService;
    }

    public Boolean getSupportOpenPower() {
        return this.supportOpenPower;
    }

    public void setSupportOpenPower(Boolean supportOpenPower) {
        if (!this.changed) {
            Boolean current = this.supportOpenPower;
            if (current != null) {
                this.changed = !current.equals(supportOpenPower);
            } else {
                this.changed = supportOpenPower != null;
            }
        }
        this.supportOpenPower = supportOpenPower;
    }

    /**
     * Reports whether any setter altered a value since construction or since the last
     * setChanged(false). upgrade writes fields directly and does not affect it.
     */
    public boolean isChanged() {
        return this.changed;
    }

    /**
     * Lets a caller clear the flag after acting on a change, or force it on. While it is true
     * every setter skips its comparison, so clearing it is what re-arms change detection.
     */
    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    @NonNull
    public String toString() {
        // Returns the profile serialized by fastjson rather than a short description, so logging a
        // profile writes out its stored values. Fields annotated with serialize = false are left
        // out.
        return JSON.toJSONString(this);
    }
}
