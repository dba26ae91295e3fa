/*
 * Callback for verification: success, or failure with error details.
 */
package com.lanmerio.ohbikeinterface;

import com.lanmerio.model.BluetoothErrorInfo;

public interface OnVerficationListenter {
    void onVerficationSuccessful();

    void onVerficationFailed(BluetoothErrorInfo errorInfo);
}
