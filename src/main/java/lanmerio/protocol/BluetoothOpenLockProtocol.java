/*
 * Open-lock request: empty command, the caller's token and password, and order data packed into
 * three bytes.
 */
package lanmerio.protocol;

public class BluetoothOpenLockProtocol extends BluetoothBaseProtocol{
    public BluetoothOpenLockProtocol(byte[] token,byte[] password,int orderData) {
        super(new byte[]{}, token, password);

        this.orderData = parseOrderDataToByte(orderData);
    }
}
