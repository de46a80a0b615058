/*
 * Holds one culture's display strings and paths for a diagnostic package as plain mutable
 * properties. deepCopy builds a new instance by passing each getter's value to the matching
 * setter.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

/**
 * <strong>CultureInfo of Diagnostic Package</strong>
 */
public class DiagnosticPackageCultureInfo {

    /**
     * Strings are immutable, so copying their references is enough. keywords, however, is the same
     * array object in both instances, so changing one element of it shows in the original and in
     * the copy.
     */
    public DiagnosticPackageCultureInfo deepCopy() {
        DiagnosticPackageCultureInfo copyInstance = new DiagnosticPackageCultureInfo();
        copyInstance.setCulture(getCulture());
        copyInstance.setDescription(getDescription());
        copyInstance.setFuncPdfPath(getFuncPdfPath());
        copyInstance.setIconPath(getIconPath());
        copyInstance.setKeywords(getKeywords());
        copyInstance.setText(getText());
        copyInstance.setTopMenuPath(getTopMenuPath());
        copyInstance.setVersionName(getVersionName());
        return copyInstance;
    }

    public String getCulture() {
        return culture;
    }

    public void setCulture(String culture) {
        this.culture = culture;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFuncPdfPath() {
        return funcPdfPath;
    }

    public void setFuncPdfPath(String funcPdfPath) {
        this.funcPdfPath = funcPdfPath;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String[] getKeywords() {
        return keywords;
    }

    public void setKeywords(String[] keywords) {
        this.keywords = keywords;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTopMenuPath() {
        return topMenuPath;
    }

    public void setTopMenuPath(String topMenuPath) {
        this.topMenuPath = topMenuPath;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    private String culture;
    private String description;
    private String funcPdfPath;
    private String iconPath;
    /**
     * Stored and returned exactly as given by setKeywords and getKeywords; no copy is made on the
     * way in or out, and it stays null until set.
     */
    private String[] keywords;
    private String text;
    private String topMenuPath;
    private String versionName;
}
