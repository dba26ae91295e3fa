/*
 * Static HTTP settings: two API base addresses, an order-generation address, and the request
 * timeout in seconds, which RetrofitFactory turns into milliseconds.
 */
package lanmerio.http;

/**
 * Http配置参数类
 */

public class HTTPConfigs {
    //若要与线上服务器请求连接，请改用 RELEASE_URL
    public static String PRE_RELEASE_URL = "https://en-api.rental-platform.example/v1/";
    public static String RELEASE_URL = "https://en.api.cycle-operator.example/v1/";
    /** 生成订单url */
    public static String GENERATE_ORDER_URL = "https://order.rental-platform.example/order/index.ashx";
    public final static int HTTP_TIME_OUT = 30;
}
