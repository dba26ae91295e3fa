package lanmerio.bluetooth.constant;

import java.util.UUID;

/**
 * The lock's GATT service and characteristics, and the standard client characteristic
 * configuration descriptor (0x2902) that enables notifications.
 */
public class BluetoothUUID {
    /** The lock's service */
    public static final UUID bltServerUUID = UUID.fromString("6e7c1000-4b1d-4f4e-9c3a-5d2b8a71c0de");
    /** Notifies the lock's replies */
    public static final UUID readDataUUID = UUID.fromString("6e7c1001-4b1d-4f4e-9c3a-5d2b8a71c0de");
    /** Takes the frames the app writes */
    public static final UUID writeDataUUID = UUID.fromString("6e7c1002-4b1d-4f4e-9c3a-5d2b8a71c0de");
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
