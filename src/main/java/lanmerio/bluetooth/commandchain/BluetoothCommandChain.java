/*
 * Runs a list of Commands over one GATT connection. proceed() sends the command at nextIndex and
 * remembers it, and dispatchReply hands the next device reply to that remembered command. Commands
 * share state through the chain's public fields, such as token and mRealBluetooth.
 */
package lanmerio.bluetooth.commandchain;

import android.bluetooth.BluetoothGatt;

import java.util.List;

import lanmerio.bluetooth.RealBluetooth;
import lanmerio.ohbikeinterface.Command;

public class BluetoothCommandChain {
    // 命令链的下一个索引位置
    public int nextIndex = 0;
    private Command mCommand;
    public byte[] token;
    public BluetoothGatt gatt;
    public RealBluetooth mRealBluetooth;
    // 命令列表
    private List<Command> mCommandList;
    private String TAG = RealBluetooth.class.getName();

    public BluetoothCommandChain(List<Command> mCommandList, int nextIndex, BluetoothGatt gatt, RealBluetooth realBluetooth) {
        this.mCommandList = mCommandList;
        this.nextIndex = nextIndex;
        this.gatt = gatt;
        this.mRealBluetooth = realBluetooth;
    }

    /**
     * Description process codes
     */
    public void proceed() {
        // nextIndex must lie within the list, or get throws IndexOutOfBoundsException.
        mCommand = mCommandList.get(this.nextIndex);
        mCommand.sendCommand(this);
    }

    /**
     * Description reply Message
     *
     * @param id       message id
     * @param body     message body
     */
    public void dispatchReply(String id, byte[] body) {
        // Must follow proceed(); before that, mCommand is null.
        mCommand.reply(id, body);
    }
}
