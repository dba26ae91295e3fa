package lanmerio.bluetooth.constant;

import java.util.UUID;

/**
 * The lock's GATT service and characteristics, and the standard client characteristic
 * configuration descriptor (0x2902) that enables notifications.
 */
public class BluetoothUUID {
    /** 锁的服务 */
    public static final UUID bltServerUUID = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    /** 通知特征：锁的回复 */
    public static final UUID readDataUUID = UUID.fromString("000036f6-0000-1000-8000-00805f9b34fb");
    /** 写特征：发给锁的帧 */
    public static final UUID writeDataUUID = UUID.fromString("000036f5-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
