package lanmerio.bluetooth.constant;

/**
 * Some ids share a value: OPEN_LOCK_REPLY_CB equals GET_LOCK_STATUS_CB, and UNLOCK_IS_FAILED
 * equals CLOSING_LOCK, so a switch on these values cannot tell them apart.
 */
public class BluetoothProtocolIdList {
    /** 解析数据失败时返回值 */ 
	public static int PARSE_ERROR_ERROR = -1; 
    /** 开锁时的id */ 
	public static final int OPEN_LOCK_REPLY = 0x502;
	/** 关锁时的id */
	public static final int CLOSE_LOCK_REPLY = 0x508;
	/** 开锁返回命令 */ 
	public static final int OPEN_LOCK_REPLY_CB = -13563;
    /** 获取Token时返回的ID */
	public static final String GET_TOKEN_REPLY = "7b5b91";
	/** 查询电量命令 */
	public static final int GET_LOCK_POWER = 0x202;
	/** 查询车柱锁ID */
	public static final int GET_POLE_ID = 0x902;
	/** 查询电量命令返回命令 */ 
	public static final int GET_LOCK_POWER_CB = -13566;
	/** 用户取消搜索 */  
	public static final int USER_CANCEL_SEARCH = 0xffff;
	/** 锁连接信息准备 */  
	public static final int CONNECT_PREPARE = 0xfefe;
	/** 锁订单结束 */  
	public static final int FINISH_ORDER_OUT_OF_TIME = 0xfdfd;
	/** 获取锁的状态 */
	public static final int GET_LOCK_STATUS = 0x50F;
	/** 获取锁的状态CallBack */
	public static final int GET_LOCK_STATUS_CB = -13563;
	/**
	 * 锁正处于开锁中
	 */
	public final static int OPENING_LOCK = 0x00;
	/**
	 * 锁正处于关锁中
	 */
	public final static int CLOSING_LOCK = 0x01;
	/**
	 * 解锁失败
	 */
	public final static int UNLOCK_IS_FAILED = 0x01;
	/**
	 * 解锁卡住
	 */
	public final static int UNLOCK_IS_STUCK = 0x02;
	/**
	 * 解锁成功
	 */
	public final static int UNLOCK_IS_SUCCESSFUL = 0x00;
	
	public static final int LOCK_STATE_OPEN = 0x00;
	public static final int LOCK_STATE_CLOSE = 0x01;
	public static final int LOCK_STATE_STUCK = 0x02;
	
	public static int sGetReplyIdFromData(byte[] bleCmd) {

        // Needs at least 3 bytes; shorter input returns PARSE_ERROR_ERROR.
        if (bleCmd.length >= 3) {
            // Builds a big-endian id from bytes 0 and 1 and sign-extends byte 0. For example,
            // 0x05,0x02 gives 0x502, and 0xCB,0x05 gives -13563.
            return ((bleCmd[0] << 8) | (bleCmd[1] & 0xff));//前2个字节是id
        }
        return PARSE_ERROR_ERROR;
    }
}
