/*
 * Supplies the BluetoothProxy implementation, building a RealBluetooth on the application context
 * rather than the caller's context.
 */
package lanmerio.bluetooth;

import android.content.Context;

import lanmerio.ohbikeinterface.BluetoothFactory;
import lanmerio.ohbikeinterface.BluetoothProxy;

public class BluetoothFactoryImpl implements BluetoothFactory {

    @Override
    public BluetoothProxy createBluetoothProxy(Context context) {
        return new RealBluetooth(context.getApplicationContext());
    }
}
