/*
 * Holds per-language text for one vehicle entry and picks the English, simplified or traditional
 * variant from a language string. Each localized field may pack a diagnosis type and a vehicle
 * name as "TYPE--NAME". The getters split it at the first "--" and fall back to a fixed default
 * type or to the whole string.
 */
package com.draronex.appcore.vsearch;

import android.text.TextUtils;

import java.util.Locale;

public class VehicleModel {

    //类别名字
    public String categoryName;
    public String  codeNo;
    public String enType;
    public String en;
    public String cnType;
    public String cn;
    public String twType;
    public String tw;

    public String enVehicleName;
    public String cnVehicleName;
    public String twVehicleName;

    /**
     * Chooses the field by language: a null or empty string, or any string containing neither "cn"
     * nor "tw", uses en. "cn" is tested before "tw", case-insensitively, so "zh_cn_tw" picks cn.
     * Returns the text before the first "--", so "DIAGNOSIS--ABC" gives "DIAGNOSIS". A missing
     * field, no separator, or a separator at index 0 such as "--ABC" all give that language's
     * fixed default word.
     */
    public String getVehicleDiagnosisType(String language)
    {
        String diagnosisType = "";
        if(TextUtils.isEmpty(language))
        {
            if(!TextUtils.isEmpty(en) && en.indexOf("--") > 0)
            {
                diagnosisType = en.substring(0, en.indexOf("--"));
            }
            else
            {
                diagnosisType = "DIAGNOSIS";
            }
            return diagnosisType;
        }
        //参数为需要对比的诊断车型的语言字符串
        if(language.toLowerCase(Locale.ENGLISH).indexOf("cn") >= 0)
        {
            if(!TextUtils.isEmpty(cn))
            {
                if(cn.indexOf("--") >  0)
                {
                    diagnosisType = cn.substring(0, cn.indexOf("--"));
                }
                else
                {
                    diagnosisType = "诊断";
                }
            }
            else
            {
                diagnosisType = "诊断";
            }
        }
        else if(language.toLowerCase(Locale.ENGLISH).indexOf("tw") >= 0)
        {
            if(!TextUtils.isEmpty(tw))
            {
                if(tw.indexOf("--") >  0)
                {
                    diagnosisType = tw.substring(0, tw.indexOf("--"));
                }
                else
                {
                    diagnosisType = "診斷";
                }
            }
            else
            {
                diagnosisType = "診斷";
            }
        }
        else
        {
            if(!TextUtils.isEmpty(en))
            {
                if(en.indexOf("--") >  0)
                {
                    diagnosisType = en.substring(0, en.indexOf("--"));
                }
                else
                {
                    diagnosisType = "DIAGNOSIS";
                }
            }
            else
            {
                diagnosisType = "DIAGNOSIS";
            }
        }
        return diagnosisType;
    }

    /**
     * Chooses the field with the same language rule as getVehicleDiagnosisType, then strips the
     * type prefix through isAccordWith, so "DIAGNOSIS--ABC" gives "ABC". A null chosen field
     * yields an empty string, never null.
     */
    public String getVehicleDiagnosisVehicle(String language)
    {
        String diagnosisVehicle = "";
        if(!TextUtils.isEmpty(language))
        {
            if(language.toLowerCase(Locale.ENGLISH).indexOf("cn") >= 0)
            {
                diagnosisVehicle = cn;
            }
            else if(language.toLowerCase(Locale.ENGLISH).indexOf("tw") >= 0)
            {
                diagnosisVehicle = tw;
            }
            else
            {
                diagnosisVehicle = en;
            }
        }
        else
        {
            diagnosisVehicle = en;
        }
        diagnosisVehicle = isAccordWith(diagnosisVehicle);
        return diagnosisVehicle;
    }
    /**
     * Returns the text after the first "--", or the whole name when there is none. "--ABC" gives
     * "ABC", and "ABC--" gives an empty string. Null or empty input also gives an empty string.
     */
    private String isAccordWith(String vehicleName)
    {
        String vehicle = "";
        if(!TextUtils.isEmpty(vehicleName))
        {
            int vh = vehicleName.indexOf("--");
            if(vh >= 0)
            {
                int vhLength = vehicleName.length() - (vh + 2);
                if (vhLength >= 0) {
                    vehicle = vehicleName.substring(vh + 2);
                }
            }
            else
            {
                vehicle = vehicleName;
            }
        }
        return vehicle;
    }

    /**
     * Returns the raw field for the language without splitting at "--". Unlike the two getters
     * above, it can therefore return null when that field is unset.
     */
    public String getVehicleName(String language)
    {
        String vehicleName = "";
        if(TextUtils.isEmpty(language))
        {
            vehicleName = en;
        }
        else if(language.toLowerCase(Locale.ENGLISH).indexOf("cn") >= 0)
        {
            vehicleName = cn;

        }
        else if(language.toLowerCase(Locale.ENGLISH).indexOf("tw") >= 0)
        {
            vehicleName = tw;
        }
        else
        {
            vehicleName = en;
        }
        return vehicleName;
    }
}
