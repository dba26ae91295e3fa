/*
 * Callback for unlock commands; RealBluetooth also reports network and connect-timeout failures
 * here.
 */
package com.lanmerio.ohbikeinterface;

public interface OnUnlockListener {
    void unlockSuccessful(String message);

    void unlockFailed(String message);
}
