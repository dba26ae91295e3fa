package lanmerio.bluetooth.constant;

/**
 * 操作错误
 */
public class LogMessage {

	/** 连接超时 */
	public static final int CONNECT_TIME_OUT = 1000;
	/** 锁已断开 */
	public static final int DEVICE_DISCONNECTED = 1001;
	/** Service is disconnected */
	public static final int SERVICE_DISCONNECTED = 1002;
	/** Gatt异常 */
	public static final int GATT_ERROR = 1003;
	/** Service is error */
	public static final int SERVICE_ERROR = 1004;
	/** Characteristic is error */
	public static final int CHARACTERISTIC_ERROR = 1005;
	
	
	/** 解析数据异常 */
	public static final int COMMAND_REPLY_IS_ERROR = 2000;
	/** 锁已打开 */
	public static final int LOCK_IS_OPEN = 3000;
	/** 开锁命令失败，原因未知 */
	public static final int OPEN_LOCK_COMMAND_FAILD_UNKONW = 4000;
	/** AppKey And PartnerKey is Error */
	public static final int APPKEY_OR_PARTNERKEY_IS_ERROR = 5000;
	/** AppKey And PartnerKey is unverified */
	public static final int APPKEY_OR_PARTNERKEY_UNVERIFIED = 5001;
	/** Server is error */
	public static final int SERVER_IS_ERROR = 5002;
	/** Bike does not exist */
	public static final int BIKE_NOT_EXIST = 6000;
	
}
