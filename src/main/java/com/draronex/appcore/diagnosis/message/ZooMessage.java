package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * Online ("zoo") service state for the front end (code 17): the cloud call's result, upload or
 * download progress, and the payment steps. msgType says which part the message carries.
 */
public class ZooMessage implements Serializable {
    public static class CloudServiceState implements Serializable {
        public String serviceName;
        public int code;
        public int subCode;
        public String subCodeText;
    }

    public static class UpDownloadState implements Serializable {
        public String fileName;
        public int stateCode;
        public String stateText;
    }

    public static class PayInformation implements Serializable {
        public String title;
        public String goodName;
        public double price;
        public double amount;
    }

    public static class PayMechanism implements Serializable {
        public static class Mechanism implements Serializable {
            public String payType;
            public String qrcode;
            public String qrcodeImage;
        }

        public String goodName;
        public double price;
        public double amount;
        public Mechanism[] mechanisms;
    }

    public int zooType;
    public int subType;
    public int msgType;
    public String tradeState;
    public CloudServiceState cloudServiceState;
    public UpDownloadState upDownloadState;
    public PayInformation payInformation;
    public PayMechanism payMechanism;
}
