/*
 * Callback for connection attempts: success, or failure with error details.
 */
package com.lanmerio.ohbikeinterface;

import com.lanmerio.model.BluetoothErrorInfo;

public interface OnConnectListenter {
    void onConnectSuccessful();

    void onConnectFailed(BluetoothErrorInfo errorInfo);
}
