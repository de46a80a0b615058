/*
 * Response holding the server time and the device serial number, with a list of parts. Each part
 * carries its own serial number, bind time and end time as strings.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;
import java.util.List;

public class AdasQueryStateServiceResult extends PadCloudWebServiceResult {

    // 服务器的时间
    public String ServerNow;

    public String PadSerialNo;

    public List<AdasData> Parts;

    public static class AdasData implements Serializable {
        public String PartSerialNo;

        public String BindDateTime;

        public String EndDateTime;
    }
}
