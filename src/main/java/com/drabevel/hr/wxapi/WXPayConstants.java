/*
 * Holds the JSON key names handlePay reads from a payment order, plus the appId of the latest
 * order.
 */
package com.drabevel.hr.wxapi;

/*
 * 微信支付相关服务返回结果Key常量
 */
public class WXPayConstants {

    /**
     * handlePay overwrites it on each order.
     */
    public static String WXPAYAPPID = "";
    // APPID配置
    public static final String APP_ID_SERVER = "";

    public static final String PREPAY_ID_SERVER = "prepayId";

    public static final String PARTNER_ID_SERVER = "partnerId";

    public static final String PACKAGE_SERVER = "package";

    public static final String NONCESTR_SERVER = "nonceStr";

    public static final String TIMESTAMP_SERVER = "timeStamp";

    public static final String SIGN_SERVER = "sign";
}
