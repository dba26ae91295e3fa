/*
 * Groups one connect, verification, token and unlock callback in public fields so they travel
 * together; each starts as null until assigned.
 */
package lanmerio.model;

import com.lanmerio.ohbikeinterface.OnConnectListenter;
import com.lanmerio.ohbikeinterface.OnGetTokenListenter;
import com.lanmerio.ohbikeinterface.OnUnlockListener;
import com.lanmerio.ohbikeinterface.OnVerficationListenter;

public class BluetoothListenerInfo {
    public OnConnectListenter mOnConnectListenter;
    public OnVerficationListenter mOnVerficationListenter;
    public OnGetTokenListenter mOnGetTokenListenter;
    public OnUnlockListener mOnUnlockListener;
}
