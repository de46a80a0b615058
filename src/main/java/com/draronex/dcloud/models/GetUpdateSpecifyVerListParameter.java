/*
 * The upgrade-list request plus a VersionModification field. create builds one from an existing
 * request by copying its public fields.
 */
package com.draronex.dcloud.models;

public class GetUpdateSpecifyVerListParameter extends GetUpdateListParameter {

    public GetUpdateSpecifyVerListParameter() {
        super();
    }

    /**
     * Starts as the fixed string "NOSO" on every new instance unless a caller overwrites it.
     */
    public String VersionModification = "NOSO";

    /**
     * A null origin throws NullPointerException. PackVersions is assigned by reference, so both
     * objects share one array. The private version map is not copied: the new object's map starts
     * empty, so isContain and compare see no packages until setVersion is called on it.
     */
    public static GetUpdateSpecifyVerListParameter create(GetUpdateListParameter origin) {
        GetUpdateSpecifyVerListParameter parameter = new GetUpdateSpecifyVerListParameter();
        parameter.AppPartialFlag = origin.AppPartialFlag;
        parameter.AppPartialCode = origin.AppPartialCode;
        parameter.AllowPreOutOfDate = origin.AllowPreOutOfDate;
        parameter.CultureInfo = origin.CultureInfo;
        parameter.LanguageCode = origin.LanguageCode;
        parameter.NumPerCode = origin.NumPerCode;
        parameter.PackVersions = origin.PackVersions;
        parameter.ProductSN = origin.ProductSN;
        parameter.Server = origin.Server;
        parameter.Ticket = origin.Ticket;
        return parameter;
    }

}
