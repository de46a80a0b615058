/*
 * Package version record whose public fields are filled and written by fastjson, with the field
 * names used as the JSON keys. toString prints the record as JSON.
 */
package app.packageservice;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.Date;

public final class PackageVersionInfo implements Serializable {

    public Date AddTime;

    public Integer CCID;

    public Integer CID;

    public String CategoryName;

    public String CodeNo;

    public String DestVersion;

    public String FileName;

    public String FilePath;

    public String[] IncVersions;

    public String LanguageCode;

    public String ProKeyword;

    public String ProductSN;

    public String ProductSNFixed;

    public Integer SNID;

    public String SelName;

    public Integer TypeId;

    public boolean partialUpdate;

    public String originVersion;

    public String Version;

    @Override
    public String toString() {
        // fastjson leaves out null fields by default, so unset values do not appear in this text.
        return JSON.toJSONString(this);
    }
}
