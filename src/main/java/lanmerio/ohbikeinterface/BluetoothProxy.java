/*
 * Abstracts one lock session: connect, verification, wake-up, unlock and lock each report through
 * their own listener, while disconnect takes no listener and so gives no completion callback.
 */
package lanmerio.ohbikeinterface;

import com.lanmerio.ohbikeinterface.OnConnectListenter;
import com.lanmerio.ohbikeinterface.OnLockListener;
import com.lanmerio.ohbikeinterface.OnUnlockListener;
import com.lanmerio.ohbikeinterface.OnVerficationListenter;
import com.lanmerio.ohbikeinterface.OnWakeUpListener;

public interface BluetoothProxy {

    public void connect(OnConnectListenter mOnConnectListenter);

    public void verfication(OnVerficationListenter mOnVerficationListenter);

    public void wakeUp(OnWakeUpListener mOnWakeUpListener);

    public void unlock(OnUnlockListener mOnUnlockListener);

    public void lock(OnLockListener mOnLockListener);

    public void disconnect();

}
