/*
 * Second command in the chain: it sends an open-lock request built from the token saved on the
 * chain and the model's blePassword. Replies are passed to ThreadHelper.runOnUiThread and handled
 * inside a Runnable. dispatchOpenLockReply maps an outcome code to the unlock listener's callbacks
 * and then disconnects.
 */
package lanmerio.bluetooth.commandchain;

import com.lanmerio.model.BluetoothErrorInfo;

import lanmerio.bluetooth.RealBluetooth;
import lanmerio.bluetooth.constant.LogMessage;
import lanmerio.model.BluetoothConfig;
import lanmerio.model.BluetoothListenerInfo;
import lanmerio.ohbikeinterface.Command;
import lanmerio.utils.ThreadHelper;

public class OpenLockCommand implements Command {
    /**
     * Kept from sendCommand so that later reply handling can reach the shared RealBluetooth.
     */
    private BluetoothCommandChain bluetoothCommandChain;

    public static final int UNLOCK_IS_SUCCESSFUL = 0; // 开锁成功
    public static final int UNLOCK_IS_FAILED = 1; // 开锁失败
    private String TAG = RealBluetooth.class.getName();

    /**
     * Description open lock
     */
    @Override
    public void sendCommand(BluetoothCommandChain bluetoothCommandChain) {
        this.bluetoothCommandChain = bluetoothCommandChain;
        // 打开开锁
        bluetoothCommandChain.mRealBluetooth.mBluetoothProtocolManager.openBLELock(bluetoothCommandChain.gatt, bluetoothCommandChain.token,
                bluetoothCommandChain.mRealBluetooth.getHandler().mBluetoothModel.blePassword.getBytes(), 0);
    }

    @Override
    public void reply(final String replyId, final byte[] mingwen) {
        // Handling is deferred into a Runnable run through ThreadHelper; the final parameters are
        // captured by that Runnable.
        ThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dispatchReply(replyId, mingwen);
            }
        });
    }

    /**
     * Description due to read the reply and response callback
     *
     * @param replyId  reply id
     * @param mingwen body data
     */
    private void dispatchReply(String replyId, byte[] mingwen) {
        BluetoothListenerInfo bluetoothListenerInfo = bluetoothCommandChain.mRealBluetooth.mGattCallback.getListenerInfo();
    }

    /**
     * Description due reply open lock result
     *
     * @param errorType  result
     * @param bluetoothListenerInfo
     */
    private void dispatchOpenLockReply(int errorType, BluetoothListenerInfo bluetoothListenerInfo) {
        // UNLOCK_IS_SUCCESSFUL reports the configured tripId and UNLOCK_IS_FAILED reports a
        // failure. Any other value notifies nobody, and a null unlock listener is skipped.
        switch (errorType) {
            case UNLOCK_IS_SUCCESSFUL:
                if (bluetoothListenerInfo.mOnUnlockListener != null) {
                    bluetoothListenerInfo.mOnUnlockListener.unlockSuccessful(BluetoothConfig.BLUETOOTH_CONFIG.tripId);
                }
                break;
            case UNLOCK_IS_FAILED:
                if (bluetoothListenerInfo.mOnUnlockListener != null) {
                    BluetoothErrorInfo bluetoothErrorInfo = new BluetoothErrorInfo();
                    bluetoothErrorInfo.errorCode = LogMessage.OPEN_LOCK_COMMAND_FAILD_UNKONW;
                    bluetoothErrorInfo.errorMessage = "Unkonw";
                    bluetoothListenerInfo.mOnUnlockListener.unlockFailed("network is error");
                }
                break;
            default:
                break;
        }
        // The disconnect runs for every errorType, including unknown ones, so the session ends
        // after one open-lock result.
        bluetoothCommandChain.mRealBluetooth.disconnect();
    }
}
