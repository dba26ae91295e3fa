/*
 * Callback for lock commands, reporting success or failure with a message.
 */
package com.lanmerio.ohbikeinterface;

public interface OnLockListener {
    void lockSuccessful(String message);

    void lockFailed(String message);
}
