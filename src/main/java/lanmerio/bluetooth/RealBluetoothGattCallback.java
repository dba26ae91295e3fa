/*
 * Drives one BLE session with the lock. A connect event starts service discovery, and discovery
 * finds the server service with its read and write characteristics and subscribes to
 * notifications. The descriptor-write callback then builds a BluetoothCommandChain whose first
 * command asks for a token. Each incoming notification becomes a hex string, is keyed by bytes 0,
 * 1 and 3, and is routed to the token chain and wake-up listener or to the unlock or lock
 * listener. unlock() and lock() write through the characteristic and gatt cached by these
 * callbacks, so they work only after a successful descriptor write. Each failure step clears
 * isConnected, then either reports to the connect listener or asks RealBluetooth to retry.
 */
package lanmerio.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.lanmerio.model.BluetoothErrorInfo;
import com.lanmerio.ohbikeinterface.OnLockListener;
import com.lanmerio.ohbikeinterface.OnUnlockListener;
import com.lanmerio.ohbikeinterface.OnWakeUpListener;

import java.util.ArrayList;
import java.util.List;

import lanmerio.bluetooth.commandchain.BluetoothCommandChain;
import lanmerio.bluetooth.commandchain.OpenLockCommand;
import lanmerio.bluetooth.commandchain.TokenCommand;
import lanmerio.bluetooth.constant.BluetoothProtocolIdList;
import lanmerio.bluetooth.constant.BluetoothUUID;
import lanmerio.bluetooth.constant.LogMessage;
import lanmerio.model.BluetoothConfig;
import lanmerio.model.BluetoothListenerInfo;
import lanmerio.ohbikeinterface.Command;
import lanmerio.utils.SystemUtils;

public class RealBluetoothGattCallback extends BluetoothGattCallback {
    private RealBluetooth mRealBluetooth;

    private Context mContext;

    private BluetoothListenerInfo mBluetoothListenerInfo;
    /**
     * Gatt handed to the last onDescriptorWrite; unlock() and lock() write through it, so it is
     * null until that callback has run once.
     */
    private BluetoothGatt mGatt;
    /**
     * Set by writeDataToDevice from the server service; lock() and unlock() write their frames
     * through it.
     */
    public BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Rebuilt on each successful descriptor write; onCharacteristicChanged forwards token replies
     * to whichever chain is current.
     */
    public BluetoothCommandChain mBluetoothCommandChain;
    private String TAG = RealBluetooth.class.getName();
    private List<Command> mCommandList;

    public OnLockListener onLockListener;
    public OnUnlockListener onUnlockListener;
    public OnWakeUpListener onWakeUpListener;

    public RealBluetoothGattCallback(RealBluetooth realBluetooth) {
        this.mRealBluetooth = realBluetooth;
        mContext = realBluetooth.mContext;
        // The order fixes the sequence: the chain starts at index 0, so TokenCommand runs first
        // and OpenLockCommand sits at index 1.
        mCommandList = new ArrayList<>(2);
        mCommandList.add(new TokenCommand());
        mCommandList.add(new OpenLockCommand());
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // status is not checked, and only the connected and disconnected states are handled;
        // connecting and disconnecting fall through with no action.
        switch (newState) {
            case BluetoothProfile.STATE_CONNECTED:
                Log.d(BluetoothConfig.SOS_TAG, "connected");
                discoverServices(gatt);
                break;
            case BluetoothGatt.STATE_DISCONNECTED:
                mRealBluetooth.isConnected = false;
                // setOnConnectFailedListener returns true only when a connect listener exists, and
                // in that case it disconnects and reports. An automatic reconnect is tried only
                // when no listener is registered, and every failure path below follows this
                // pattern.
                if (!setOnConnectFailedListener(LogMessage.DEVICE_DISCONNECTED, "device disconnect")) {
                    // 尝试auto连接
                    mRealBluetooth.retryConnect();
                }
                break;
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            writeDataToDevice(gatt);
        } else {
            mRealBluetooth.isConnected = false;
            if(!setOnConnectFailedListener(LogMessage.SERVICE_DISCONNECTED, "service disconnect")) {
                // 尝试auto连接
                mRealBluetooth.retryConnect();
            }
        }

    }

    @Override
    public void onDescriptorWrite(BluetoothGatt mGatt, BluetoothGattDescriptor descriptor, int status) {
        // Cached so that later unlock() and lock() calls write through this same connection.
        this.mGatt = mGatt;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            mRealBluetooth.isConnected = false;
            if (!setOnConnectFailedListener(LogMessage.CHARACTERISTIC_ERROR, "BluetoothGattCharacteristic error")) {
                // 尝试auto连接
                mRealBluetooth.retryConnect();
            }
            return;
        }
        // isConnected becomes true here, once notifications are enabled, rather than when the link
        // comes up.
        mRealBluetooth.isConnected = true;
        Log.d(BluetoothConfig.SOS_TAG, "begin to get lock status");
        // The token request goes out only after the descriptor write, so its reply can come back
        // as a notification. The chain's TokenCommand sends it and hears its 7b5b91 reply.
        mBluetoothCommandChain = new BluetoothCommandChain(mCommandList, 0, mGatt, mRealBluetooth);
        mBluetoothCommandChain.proceed();
    }

    public void unlock() {
        Log.d(BluetoothConfig.SOS_TAG, "begin to unlock");
        // randomKey is filled in by onCharacteristicChanged from the token reply, so unlock must
        // follow that reply.
        String tempRandom = mRealBluetooth.getHandler().mBluetoothModel.randomKey;
        String stamp = "00000000";
        String originalContent = tempRandom + stamp;
        // substring throws StringIndexOutOfBoundsException if bleKey has fewer than 16 characters.
        String key = mRealBluetooth.getHandler().mBluetoothModel.bleKey.substring(0, 16);
        // The plaintext is the random key followed by eight zero characters. The result must hold
        // at least 16 bytes, since indexes 0 to 15 are read below.
        byte[] bytes = SystemUtils.Encrypt(originalContent.getBytes(), key.getBytes());
        // The first 16-byte frame carries a fixed header and ends with the first encrypted byte.
        byte[] data = new byte[]{123, 91, 27, 98, 0, 1, 54, 69, 103, -119, 2, 89, -48, -20, 74, bytes[0]};
        // temp is data from index 4 onward followed by all 16 encrypted bytes; together with
        // data[3] it is everything the checksum covers.
        byte[] temp = new byte[]{0, 1, 54, 69, 103, -119, 2, 89, -48, -20, 74,bytes[0], bytes[1], bytes[2], bytes[3], bytes[4], bytes[5], bytes[6], bytes[7], bytes[8], bytes[9], bytes[10], bytes[11], bytes[12], bytes[13], bytes[14], bytes[15]};
        // checksum: XOR of the length byte and the payload
        byte tempXOR = data[3];
        for (int i = 0 ; i < temp.length; i++) {
            tempXOR = (byte) (tempXOR ^ temp[i]);
        }
        // The second 16-byte frame holds encrypted bytes 1 to 15 and ends with the checksum, so
        // the two frames together carry the whole ciphertext.
        byte[] data2 = new byte[]{bytes[1], bytes[2], bytes[3], bytes[4], bytes[5], bytes[6], bytes[7], bytes[8], bytes[9], bytes[10], bytes[11], bytes[12], bytes[13], bytes[14], bytes[15], tempXOR};
        writeCharacteristic.setValue(data);
        mGatt.writeCharacteristic(writeCharacteristic);
        // the second part of the unlock frame is sent after a delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                writeCharacteristic.setValue(data2);
                mGatt.writeCharacteristic(writeCharacteristic);
            }
        }, 2000);
        Log.d("", "");
    }

    public void lock() {
        Log.d(BluetoothConfig.SOS_TAG, "begin to lock");
        // A constant frame; unlike unlock() it needs no random key or bleKey.
        byte[] data = new byte[]{0x7b, 0x5b, 0x00, 0x63, 0x63};
        writeCharacteristic.setValue(data);
        mGatt.writeCharacteristic(writeCharacteristic);
    }

    /**
     * Treats the string as hex byte pairs and XORs them, so "0a0f" gives 0x0a ^ 0x0f = 5. An odd
     * length throws StringIndexOutOfBoundsException on the last pair.
     */
    public static int checkXor(String in) {
        int checksum = 0;
        for(int start=0;start<in.length();start=start+2){
            checksum = checksum ^ Integer.parseInt(in.substring(start,start+2),16);
        }
        return checksum;
    }

    /**
     * Produces lower-case hex with two digits per byte. b & 0xFF keeps negative bytes positive, so
     * {10, -1} becomes "0aff".
     */
    public static String bytesToHex(byte[] in) {
        final StringBuilder builder = new StringBuilder();
        for(byte b : in) {
            String s = Integer.toHexString(b & 0xFF);
            if (s.length() == 1) builder.append('0');
            builder.append(s);
        }
        return builder.toString();
    }

    /**
     * Inverse of bytesToHex: "7b5b" gives {0x7b, 0x5b}. The length must be even, or charAt(i + 1)
     * throws on the last digit.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] messageBuffer = characteristic.getValue();
        if (messageBuffer == null) {
            return;
        }
        String strMessageBuffer = bytesToHex(messageBuffer);
        Log.d(BluetoothConfig.SOS_TAG, strMessageBuffer);
        // A notification shorter than four bytes cannot form a key and is ignored.
        if (strMessageBuffer.length() >= 8) {
            int replyId = BluetoothProtocolIdList.sGetReplyIdFromData(messageBuffer);
            // The key joins bytes 0, 1 and 3 and skips byte 2, so hex "7b5b0a92..." yields
            // "7b5b92".
            String key = strMessageBuffer.substring(0, 4) + strMessageBuffer.substring(6, 8);
            if (key.toLowerCase().equals(BluetoothProtocolIdList.GET_TOKEN_REPLY)) {
                // A token reply needs 14 bytes (28 hex characters), because the version ends at
                // byte 13.
                if (strMessageBuffer.length() < 28) {
                    return;
                }
                // Bytes 8 to 11, as hex, are stored as randomKey before dispatch; unlock() later
                // encrypts this value.
                String random = strMessageBuffer.substring(16, 24);
                mRealBluetooth.getHandler().mBluetoothModel.randomKey = random;
                // The whole raw buffer goes to the current chain's command; the chain is null
                // until onDescriptorWrite has built it.
                mBluetoothCommandChain.dispatchReply(key, messageBuffer);
                // Battery is byte 7 and version is bytes 12 and 13, both kept as hex text.
                String battery = strMessageBuffer.substring(14, 16);
                String version = strMessageBuffer.substring(24, 28);
                if (onWakeUpListener != null) {
                    int batteryLevel;
                    try {
                        // The hex text is parsed as decimal. Byte 0x55 gives "55" and so 55, while
                        // 0x5a gives "5a", which throws and skips the wake-up callback.
                        batteryLevel = Integer.valueOf(battery);
                    } catch (NumberFormatException e) {
                        Log.d(BluetoothConfig.SOS_TAG, "invalid battery value: " + battery);
                        return;
                    }
                    onWakeUpListener.wakeUpCallback(batteryLevel, version);
                }
            } else if (key.toLowerCase().equals("7b5b92")) {
                // An unlock reply needs at least five bytes, because byte 4 holds the status.
                if (strMessageBuffer.length() < 10) {
                    return;
                }
                String unLockStatus = strMessageBuffer.substring(8, 10);
                if (onUnlockListener != null) {
                    // Status "00" means success; any other status is passed on as its hex text,
                    // for example "03".
                    if (unLockStatus.equals("00")) {
                        onUnlockListener.unlockSuccessful(BluetoothConfig.BLUETOOTH_CONFIG.tripId);
                    } else {
                        onUnlockListener.unlockFailed(unLockStatus);
                    }
                }
            } else if (key.toLowerCase().equals("7b5b93")) {
                // Lock replies use the same layout: byte 4 is the status, and "00" means success.
                if (strMessageBuffer.length() < 10) {
                    return;
                }
                String lockStatus = strMessageBuffer.substring(8, 10);
                if (onLockListener != null) {
                    if (lockStatus.equals("00")) {
                        onLockListener.lockSuccessful(BluetoothConfig.BLUETOOTH_CONFIG.tripId);
                    } else {
                        onLockListener.lockFailed(lockStatus);
                    }
                }
            }
        }
    }

    /**
     * Description target device discover services
     *
     * @param gatt gatt bluetooth mGatt Data
     */
    private void discoverServices(BluetoothGatt gatt) {
        // A callback from a gatt other than the one RealBluetooth currently holds is closed and
        // treated as a GATT error instead of being used.
        if (gatt != mRealBluetooth.mBluetoothGatt) {
            gatt.close();
            mRealBluetooth.isConnected = false;
            if (!setOnConnectFailedListener(LogMessage.GATT_ERROR, "BluetoothGatt error")) {
                // 尝试auto连接
                mRealBluetooth.retryConnect();
            }
            return;
        }
        Log.d(BluetoothConfig.SOS_TAG, "begin to discovery services");
        // Discovery is asynchronous, and its result arrives in onServicesDiscovered.
        gatt.discoverServices();
    }

    /**
     * Description find the read and write characteristics and enable notifications on the read one
     *
     * @param gatt gatt bluetooth mGatt Data
     */
    private void writeDataToDevice(BluetoothGatt gatt) {
        BluetoothGattService serverService = gatt.getService(BluetoothUUID.bltServerUUID);
        if (gatt != null) {
            for (int i = 0; i < gatt.getServices().size(); i++) {
                Log.d(BluetoothConfig.SOS_TAG, "main service:" + gatt.getServices().get(i).getUuid().toString());
            }
        }
        // A missing server service, read characteristic or write characteristic each ends setup
        // with a failure report, checked in that order.
        if (serverService == null) {
            Log.d(BluetoothConfig.SOS_TAG, "main character is null");
            mRealBluetooth.isConnected = false;
            if (!setOnConnectFailedListener(LogMessage.SERVICE_ERROR, "service error")) {
                // 尝试auto连接
                mRealBluetooth.retryConnect();
            }
            return;
        }

        for (int i = 0; i < serverService.getCharacteristics().size(); i++) {
            Log.d(BluetoothConfig.SOS_TAG, serverService.getCharacteristics().get(i).getUuid().toString());
        }

        BluetoothGattCharacteristic readCharacteristic = serverService.getCharacteristic(BluetoothUUID
                .readDataUUID);
        if (readCharacteristic == null) {
            Log.d(BluetoothConfig.SOS_TAG, "read character is null");
            mRealBluetooth.isConnected = false;
            if (!setOnConnectFailedListener(LogMessage.CHARACTERISTIC_ERROR, "BluetoothGattCharacteristic error")) {
                // 尝试auto连接
                mRealBluetooth.retryConnect();
            }
            return;
        }
        writeCharacteristic = serverService.getCharacteristic(BluetoothUUID.writeDataUUID);
        if (writeCharacteristic == null) {
            Log.d(BluetoothConfig.SOS_TAG, "write character is null");
            mRealBluetooth.isConnected = false;
            if (!setOnConnectFailedListener(LogMessage.CHARACTERISTIC_ERROR, "BluetoothGattCharacteristic error")) {
                // 尝试auto连接
                mRealBluetooth.retryConnect();
            }
            return;
        }
        // The protocol manager receives the write characteristic here, before the descriptor write
        // that starts the command chain.
        mRealBluetooth.mBluetoothProtocolManager.initData(writeCharacteristic);
        // Enabling notifications takes both the local flag and writing ENABLE_NOTIFICATION_VALUE
        // to the client configuration descriptor; the result arrives in onDescriptorWrite.
        gatt.setCharacteristicNotification(readCharacteristic, true);
        BluetoothGattDescriptor descriptor = readCharacteristic.
                getDescriptor(BluetoothUUID.CLIENT_CHARACTERISTIC_CONFIG);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
        Log.d(BluetoothConfig.SOS_TAG, "get all characters");
    }

    /**
     * Created lazily, so callers always get a non-null object; after clearListenerInfo, the next
     * call makes a fresh empty one.
     */
    public BluetoothListenerInfo getListenerInfo() {
        if(mBluetoothListenerInfo != null){
            return mBluetoothListenerInfo;
        }
        mBluetoothListenerInfo = new BluetoothListenerInfo();
        return mBluetoothListenerInfo;
    }

    /**
     * Description set  the connect failed listener, if exist, disconnect bluetooth
     * Description the connect failed listener will be called
     *
     * @param errorCode    error errorCode
     * @param errorMessage error information
     */
    private boolean setOnConnectFailedListener(int errorCode, String errorMessage) {
        if (getListenerInfo().mOnConnectListenter != null) {
            mRealBluetooth.disconnect();
            BluetoothErrorInfo bluetoothErrorInfo = new BluetoothErrorInfo();
            bluetoothErrorInfo.errorCode = errorCode;
            bluetoothErrorInfo.errorMessage = errorMessage;
            getListenerInfo().mOnConnectListenter.onConnectFailed(bluetoothErrorInfo);
            return true;
        }
        return false;
    }

    /**
     * Of the public listener fields, only onWakeUpListener is cleared; onLockListener and
     * onUnlockListener keep their values.
     */
    public void clearListenerInfo() {
        mBluetoothListenerInfo = null;
        onWakeUpListener = null;
    }
}
