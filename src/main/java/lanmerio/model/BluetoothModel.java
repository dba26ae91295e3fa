/*
 * Per-lock state; bleKey's bytes become the AES key in BluetoothProtocolManager.sendData.
 */
package lanmerio.model;

public class BluetoothModel {
    //是否验证过

    public boolean isVerfication = false;

    //mac地址
    public String macAddress = "";

    //用于数据传输加密的密钥
    public String bleKey = "";

    //BLE密码
    public String blePassword = "";

    //随机密钥
    public String randomKey = "";
}
