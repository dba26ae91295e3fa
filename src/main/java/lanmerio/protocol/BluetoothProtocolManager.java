/*
 * Sends lock commands to the device over a GATT write characteristic, which initData must supply
 * before getToken or openBLELock runs. getToken writes its 16-byte block in plaintext. openBLELock
 * builds the trip-ID block and passes it to sendData, which encrypts it with AES using the bleKey
 * held by the RealBluetooth handler's model.
 */
package lanmerio.protocol;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import lanmerio.bluetooth.RealBluetooth;
import lanmerio.model.BluetoothConfig;
import lanmerio.utils.SystemUtils;

public class BluetoothProtocolManager {



    private RealBluetooth mRealBluetooth;
    public BluetoothGattCharacteristic writeCharacteristic;

    public BluetoothProtocolManager(RealBluetooth realBluetooth){
        mRealBluetooth = realBluetooth;
    }


    public void initData(BluetoothGattCharacteristic writeCharacteristic){
        this.writeCharacteristic = writeCharacteristic;
    }


    public void openBLELock(BluetoothGatt bluetoothGatt,byte[] token, byte[] password, int orderData) {
        BluetoothOpenLockProtocol open = new BluetoothOpenLockProtocol(token,password, orderData);
        // Reads the static BluetoothConfig.tripId, which must hold at least 26 hex characters when
        // this runs.
        sendData(bluetoothGatt,open.getLoraResult(BluetoothConfig.tripId));
    }

    public void getToken(BluetoothGatt bluetoothGatt) {
        BluetoothGetTokenProtocol getToken = new BluetoothGetTokenProtocol();
        byte[] writeBuffer = getToken.getResult();
        writeCharacteristic.setValue(writeBuffer);
        bluetoothGatt.writeCharacteristic(writeCharacteristic);
    }




    private void sendData(BluetoothGatt bluetoothGatt,byte[] writeBuffer) {

        byte[] key = mRealBluetooth.getHandler().mBluetoothModel.bleKey.getBytes();
        byte[] data = SystemUtils.Encrypt(writeBuffer, key);
        // Encrypt returns null when the key has no valid AES length or the block is not a multiple
        // of 16 bytes; nothing is then written and no error is reported.
        if(data != null) {
            writeCharacteristic.setValue(data);
            bluetoothGatt.writeCharacteristic(writeCharacteristic);
        }


    }



}
