/*
 * Groups the request bodies for the payment flow: QR-code request, PIN price query, trade start
 * and trade end. Each extends the session-based request base.
 */
package com.draronex.dcloud.models;

public class PayServiceParameter {

    public static class GetPinQrcodeParameter extends PadCloudWebServiceParameter {
        public String SubSys;
        public double Amount;
    }

    public static class QueryPinPriceParameter extends PadCloudWebServiceParameter {
        public String SubSys;
        public String VIN;
    }

    public static class BeginTradeParameter extends PadCloudWebServiceParameter {
        public String SubSys;
        public double Amount;
        public String PayType;
        public String PayAccount;
    }

    public static class EndTradeParameter extends PadCloudWebServiceParameter {
        public String TradeId;
        /**
         * A boxed Boolean, so it can also be left null.
         */
        public Boolean Canceled;
        public String Message;
    }

}
