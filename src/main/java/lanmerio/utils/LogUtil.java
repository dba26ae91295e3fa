/*
 * Gates Logcat error output behind a debug flag and accumulates numeric codes into one
 * comma-separated string. addServerLog writes a device header on its first call, then appends each
 * code after it, so the string grows until a caller clears logStr.
 */
package lanmerio.utils;

import android.os.Build;
import android.util.Log;

import lanmerio.model.BluetoothConfig;

public class LogUtil {

    /**
     * Only e() reads this flag; while it is false, messages are dropped.
     */
    private static boolean isDebug;

    public static void e(String tag, String msg) {
        if (isDebug) {
            Log.e(tag, msg);
        }
    }

    /**
     * Distinct int codes, each usable as the error argument of addServerLog.
     */
    public static final int OPEN_LOCK = 10000;
    public static final int SCANING = 10001;
    public static final int SCAN_DEVICE = 10002;
    public static final int CONNECT = 10003;
    public static final int DEVICE_CONNECTED = 10004;
    public static final int DEVICE_CONNECTED_GATT_ERROR = 10005;
    public static final int DEVICE_CONNECTED_GATT_ERROR_RETRY = 10006;
    public static final int DEVICE_DISCOVER_SERVICES = 10007;
    public static final int DEVICE_DISCONNECTED = 10008;
    public static final int DEVICE_DISCONNECTED_RETRY = 10009;

    public static final int ON_SERVICES_DISCOVERED = 10010;
    public static final int SERVICE_IS_ERROR = 10011;
    public static final int SERVICE_IS_ERROR_RETRY = 10012;
    public static final int SERVICE_DISCONNECTED = 10013;
    public static final int SERVICE_DISCONNECTED_RETRY = 10014;
    public static final int GET_TOKEN = 10015;
    public static final int GET_POWER = 10016;
    public static final int GET_LOCK_STATUS = 10017;
    public static final int OPEN_LOCK_STASUS_IS_CLOSE = 10018;
    public static final int OPEN_LOCK_STASUS_IS_OPEN = 10019;
    public static final int CLOSE_LOCK_STASUS_IS_CLOSE = 10020;
    public static final int CLOSE_LOCK_STASUS_IS_OPEN = 10021;
    public static final int CONNECTING_LOCK_REPLY_SUCCESSFUL = 10022;
    public static final int CONNECTING_LOCK_REPLY_FAILED = 10023;

    public static final int RETRYING_CONNECT = 10025;
    public static final int OPEN_LOCK_FAILED = 10026;
    public static final int CONNECT_TIME_OUT = 10027;
    public static final int FAST_SCAN = 10028;
    public static final int CLOSE_LOCK = 10029;
    public static final int CREATE_ORDER = 10030;
    public static final int OPEN_LOCK_SUCCESSFUL = 10031;
    public static final int USER_CANCEL = 10032;
    public static final int CLOSE_LOCK_FAILED = 10033;
    public static final int USER_FORGET_CLOSE_LOCK = 10034;
    public static final int CLOSE_LOCK_SUCEFFUL = 10035;


    public static final int CHARACTERISTIC_IS_ERROR = 10036;
    public static final int CHARACTERISTIC_IS_ERROR_RETRY = 10037;


    public static final int CONNECT_FAILED_ERRORCODE_IS_133 = 10038;
    public static final int CONNECT_FAILED_ERRORCODE_IS_UNKNOW = 10039;

    public static final int FORCE_END_ORDER = 10040;

    public static final int CLOSE_KICK_SCOOTER_FAILED = 11050;


    /**
     * Public and shared: setting it to null makes the next addServerLog call start a new header.
     */
    public static StringBuffer logStr;

    public static void addServerLog(int error) {
        // -1,sdk,Android:<release>,<sdk version>,<brand>,<model>,<qrCode>,<code>,<code>...
        if (logStr == null) {
            // The header captures Build values and the qrCode current at the first call; later
            // changes to qrCode do not reach it.
            logStr = new StringBuffer();
            // Spaces in the model name become hyphens, so a model "AB 12" is written as "AB-12".
            String modelName = Build.MODEL.replace(" ", "-");
            logStr.append("-1").append(",").append("sdk").append(",Android:" + Build.VERSION.RELEASE)
                    .append(",1.1").append("," + Build.BRAND).append("," + modelName)
                    .append("," + BluetoothConfig.BLUETOOTH_CONFIG.qrCode);
        }

        // Example: calls with 10003 and then 10004 leave the string ending in
        // ",<qrCode>,10003,10004".
        logStr.append(",").append(error);

    }

}
