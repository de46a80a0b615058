/*
 * Groups the replies for the payment flow: QR code with image, trade status by QR code, and PIN
 * price with balance.
 */
package com.draronex.dcloud.models;

public class PayServiceResult {
    public static class GetPinQrcodeResult extends PadCloudWebServiceResult {
        public String Qrcode;
        public String ImageCode;
    }

    public static class GetTradeStateByQrcodeResult extends PadCloudWebServiceResult {
        public String Status;
        public String TradeId;
    }


    public static class QueryPinPriceResult extends PadCloudWebServiceResult {
        public double Price;
        public double Balance;
    }

}
