/*
 * Callback delivering token bytes on success, or error details on failure.
 */
package com.lanmerio.ohbikeinterface;

import com.lanmerio.model.BluetoothErrorInfo;

public interface OnGetTokenListenter {

    void onGetTokenSuccessful(byte[] token);

    void onGetTokenFailed(BluetoothErrorInfo errorInfo);
}
