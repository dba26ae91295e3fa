/*
 * Sends a command through a BluetoothCommandChain and accepts replies keyed by reply ID.
 */
package lanmerio.ohbikeinterface;

import lanmerio.bluetooth.commandchain.BluetoothCommandChain;

public interface Command {
    void sendCommand(BluetoothCommandChain bluetoothCommandChain);

    void reply(String replyId, byte[] mingwen);
}
