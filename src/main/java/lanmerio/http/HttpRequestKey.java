/*
 * Integer tags for each HTTP request type; the callbacks switch on them, and the Bluetooth handler
 * receives them as message codes.
 */
package lanmerio.http;

public class HttpRequestKey {
    public static final int GET_DEVICE_INFO_VERIFICATION = 0;
    public static final int GET_DEVICE_INFO_WITH_OPENLOCK = 1;
    public static final int GET_DEVICE_INFO_WITH_CLOSELOCK = 2;
    public static final int GET_DEVICE_INFO_WITH_CONNECT = 3;
    public static final int GET_DEVICE_INFO_FAILED = 4;
    public static final int GENERATE_ORDER_ID = 5;
}
