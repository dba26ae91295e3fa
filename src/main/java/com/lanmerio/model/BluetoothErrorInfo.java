/*
 * Plain holder pairing an error message with its numeric error code.
 */
package com.lanmerio.model;

public class BluetoothErrorInfo {
    public String errorMessage;
    public int errorCode;
}
