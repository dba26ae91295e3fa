/*
 * Single wake-up callback; RealBluetooth passes its error codes as wakeUpType.
 */
package com.lanmerio.ohbikeinterface;

public interface OnWakeUpListener {

    void wakeUpCallback(int wakeUpType, String message);
}
