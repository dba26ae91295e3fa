/*
 * Lock operation codes, plus a mutable static holding the current operation, which starts as open.
 */
package lanmerio.bluetooth.constant;

public class OperationType {
	/** 操作类型 开锁 */
	public static final int OPERATION_OPEN_LOCK = 0;
	/** 操作类型 关锁 */
	public static final int OPERATION_CLOSE_LOCK = 1;
	/** 当前操作类型  */
	public static int CURRENT_OPERATION_TYPE = OPERATION_OPEN_LOCK;
}
