/*
 * Get-token request with empty command, token and password, so getResult yields sixteen zero
 * bytes.
 */
package lanmerio.protocol;

public class BluetoothGetTokenProtocol extends BluetoothBaseProtocol {
    public BluetoothGetTokenProtocol() {

        super(new byte[]{}, new byte[0], new byte[0]);
    }
}
