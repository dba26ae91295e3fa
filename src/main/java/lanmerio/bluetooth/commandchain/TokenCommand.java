/*
 * First command in the chain: it asks the protocol manager for a token, and the reply is handled
 * in a Runnable passed to ThreadHelper.runOnUiThread. When the reply id matches GET_TOKEN_REPLY,
 * four bytes of the message become the chain's token, which OpenLockCommand later sends; other ids
 * are ignored. A missing token reports a connect failure and disconnects. A parsed token reports
 * connect success to the connect listener.
 */
package lanmerio.bluetooth.commandchain;

import com.lanmerio.model.BluetoothErrorInfo;

import lanmerio.bluetooth.RealBluetooth;
import lanmerio.bluetooth.constant.BluetoothProtocolIdList;
import lanmerio.bluetooth.constant.LogMessage;
import lanmerio.model.BluetoothListenerInfo;
import lanmerio.ohbikeinterface.Command;
import lanmerio.utils.ThreadHelper;

public class TokenCommand implements Command {
    private BluetoothCommandChain bluetoothCommandChain;
    private String TAG = RealBluetooth.class.getName();

    @Override
    public void sendCommand(BluetoothCommandChain bluetoothCommandChain) {
        // Saved so the deferred reply handler can write the token onto this chain.
        this.bluetoothCommandChain = bluetoothCommandChain;
        bluetoothCommandChain.mRealBluetooth.mBluetoothProtocolManager.getToken(bluetoothCommandChain.gatt);
    }

    @Override
    public void reply(final String replyId, final byte[] mingwen) {
        ThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dispatchReply(replyId, mingwen);
            }
        });
    }

    /**
     * Description parsing data
     *
     * @param replyId        replyId
     * @param mingwen 消息body
     */
    private void dispatchReply(String replyId, byte[] mingwen) {
        BluetoothListenerInfo bluetoothListenerInfo = bluetoothCommandChain.mRealBluetooth.mGattCallback.getListenerInfo();
        // The id compared here is the key that onCharacteristicChanged builds from bytes 0, 1 and
        // 3.
        if(replyId.equals(BluetoothProtocolIdList.GET_TOKEN_REPLY)){
            bluetoothCommandChain.token = parseTokenFromData(mingwen);
            // null comes only from a missing message or one shorter than seven bytes.
            if (bluetoothCommandChain.token == null) {
                // 连接失败
                setTokenFailedListenter(bluetoothListenerInfo, "token is null");
                bluetoothCommandChain.mRealBluetooth.disconnect();
                return;
            }
            // 连接成功
            setTokenSuccessfulListenter(bluetoothListenerInfo);
        }
    }

    /**
     * Description set connect successful
     *
     * @param bluetoothListenerInfo bluetooth listenter
     */
    private boolean setTokenSuccessfulListenter(BluetoothListenerInfo bluetoothListenerInfo) {
        // isConnected is set only when a connect listener exists; the method returns whether one
        // was notified.
        if (bluetoothListenerInfo.mOnConnectListenter != null) {
            bluetoothCommandChain.mRealBluetooth.isConnected = true;
            bluetoothListenerInfo.mOnConnectListenter.onConnectSuccessful();
            return true;
        }
        return false;
    }

    /**
     * Description set connect failed
     *
     * @param bluetoothListenerInfo bluetooth listenter
     * @param errorMessage error error message
     */
    private boolean setTokenFailedListenter(BluetoothListenerInfo bluetoothListenerInfo, String errorMessage) {
        // Reports COMMAND_REPLY_IS_ERROR with the given message; with no connect listener set, it
        // reports nothing and returns false.
        if (bluetoothListenerInfo.mOnConnectListenter != null) {
            BluetoothErrorInfo bluetoothErrorInfo = new BluetoothErrorInfo();
            bluetoothErrorInfo.errorCode = LogMessage.COMMAND_REPLY_IS_ERROR;
            bluetoothErrorInfo.errorMessage = errorMessage;
            bluetoothListenerInfo.mOnConnectListenter.onConnectFailed(bluetoothErrorInfo);
            return true;
        }
        return false;
    }

    private byte[] parseTokenFromData(byte[] messageData) {
        // Seven bytes is the minimum needed to read four bytes starting at offset 3.
        if (messageData == null || messageData.length < 7) {
            return null;
        }
        byte[] token = new byte[4];
        // Bytes 3 to 6 form the token, so {0, 1, 2, 3, 4, 5, 6} gives {3, 4, 5, 6}; the token is a
        // new array, separate from the message.
        System.arraycopy(messageData, 3, token, 0, 4);
        return token;
    }
}
