/*
 * Holds process-wide settings: one shared instance carries keys, QR code and timeout, while trip
 * ID, tag and serial number are static.
 */
package lanmerio.model;

import java.util.UUID;

public class BluetoothConfig {
    public static String SOS_TAG = "";
    public static final BluetoothConfig BLUETOOTH_CONFIG=new BluetoothConfig();
    /**
     * A random UUID with hyphens removed gives 32 hex characters, fixed once the class loads.
     */
    public static final String SERIAL_NO = UUID.randomUUID().toString().replace("-","");
    //默认超时时间
    public int timeOut = 20000000;
    public String appKey="";
    public String partnerKey="";
    public String qrCode="";
    public String uk="";


    public static String tripId="";
}
