/*
 * Creates a BluetoothProxy bound to the given Android Context.
 */
package lanmerio.ohbikeinterface;

import android.content.Context;

public interface BluetoothFactory {
    public BluetoothProxy createBluetoothProxy(Context context);
}
