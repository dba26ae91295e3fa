package lanmerio.ohbikeinterface;

import lanmerio.bluetooth.commandchain.BluetoothCommandChain;

public interface Command {
    void sendCommand(BluetoothCommandChain command);

    void reply(String errorMsg, byte[] msg);
}
