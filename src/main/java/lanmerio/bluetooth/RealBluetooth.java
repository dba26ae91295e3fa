/*
 * Drives a BLE lock connection through one shared GATT callback and timers posted on
 * mBluetoothHandler. verfication must come first: it creates mHttpCallbackResult, and the
 * handler's verification case stores the model that connect, wakeUp and scanning read. connect
 * fetches device info when the model has no MAC; otherwise it scans for that MAC. A match, or a
 * 5-second fallback on Android O and later, stops the scan and opens GATT. A connect timeout and a
 * single 10-second retry guard the attempt, and resertAllStatus cancels all of these together with
 * the GATT.
 */
package lanmerio.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.lanmerio.model.BluetoothErrorInfo;
import com.lanmerio.ohbikeinterface.OnConnectListenter;
import com.lanmerio.ohbikeinterface.OnLockListener;
import com.lanmerio.ohbikeinterface.OnUnlockListener;
import com.lanmerio.ohbikeinterface.OnVerficationListenter;
import com.lanmerio.ohbikeinterface.OnWakeUpListener;

import java.lang.reflect.Method;

import lanmerio.bluetooth.constant.LogMessage;
import lanmerio.http.HttpCallbackResult;
import lanmerio.http.HttpRequestKey;
import lanmerio.model.BluetoothConfig;
import lanmerio.ohbikeinterface.BluetoothProxy;
import lanmerio.protocol.BluetoothProtocolManager;
import lanmerio.utils.ThreadHelper;

public class RealBluetooth implements BluetoothProxy {

    private String TAG = RealBluetooth.class.getName();
    /**
     * Delay in ms that retryConnect waits after a stalled attempt before reconnecting by MAC.
     */
    private static final int RETRY_CONNECT_DELAYED = 300;
    private BluetoothAdapter mBluetoothAdapter;
    public BluetoothHandler mBluetoothHandler;

    public BluetoothGatt mBluetoothGatt;
    private BluetoothConfig mBluetoothConfig;
    /**
     * MAC that fastConnect reconnects to; it is set when scanning starts and again when a device
     * is chosen.
     */
    private String lastMacAddress = "";
    public Context mContext;
    public RealBluetoothGattCallback mGattCallback;
    public BluetoothProtocolManager mBluetoothProtocolManager;
    /**
     * Ensures that only one 5-second Android O fallback is pending per scan; it is cleared when
     * the fallback runs or on reset.
     */
    private boolean isScanByAndroidO = false;
    /**
     * Set once a device is chosen, so later scan results and the fallback do not open a second
     * GATT.
     */
    private boolean isAlreadyScanDevice = false;
    /**
     * Volatile because the posted timeout and retry checks read it; disconnectDevice clears it.
     */
    public volatile boolean isConnected = false;
    private HttpCallbackResult mHttpCallbackResult;
    /**
     * Allows only one pending 10-second retry check per attempt, until resertAllStatus clears it.
     */
    private boolean isExecRetryIfConnectLong = false;

    public RealBluetooth(Context context) {
        this.mContext = context;
        this.mBluetoothConfig = BluetoothConfig.BLUETOOTH_CONFIG;
        BluetoothManager bluetoothManager = (BluetoothManager)
                this.mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        //1. 手机是否有蓝牙功能
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // Bound to the main looper, so the message cases and every posted timer run on the main
        // thread.
        mBluetoothHandler = new BluetoothHandler(Looper.getMainLooper(), this);
        mGattCallback = new RealBluetoothGattCallback(this);
        mBluetoothProtocolManager = new BluetoothProtocolManager(this);
    }

    public BluetoothHandler getHandler() {

        return mBluetoothHandler;
    }

    @Override
    public void wakeUp(OnWakeUpListener onWakeUpListener) {
        mGattCallback.clearListenerInfo();
        mGattCallback.onWakeUpListener = onWakeUpListener;
        // Unverified is reported through the wake-up callback, with the error code passed as
        // wakeUpType.
        if (mBluetoothHandler.mBluetoothModel == null) {
            BluetoothErrorInfo info = new BluetoothErrorInfo();
            info.errorMessage = "Unverified";
            info.errorCode = LogMessage.APPKEY_OR_PARTNERKEY_UNVERIFIED;
            onWakeUpListener.wakeUpCallback(info.errorCode, info.errorMessage);
            return;
        }
        // The handler's case for this key copies device info and calls generateOrder. That
        // request's case pads the trip id and calls connect(null), so connect failures in the
        // wake-up flow reach the unlock or wake-up listener.
        mHttpCallbackResult.getDeviceInfo(HttpRequestKey.GET_DEVICE_INFO_WITH_OPENLOCK);
    }

    @Override
    public void unlock(OnUnlockListener onUnlockListener) {
        mGattCallback.clearListenerInfo();
        mGattCallback.onUnlockListener = onUnlockListener;
        mGattCallback.unlock();
    }

    @Override
    public void lock(OnLockListener onLockListener) {
        mGattCallback.clearListenerInfo();
        mGattCallback
                .onLockListener = onLockListener;
        mGattCallback.lock();

    }

    public void generateOrder() {
        mHttpCallbackResult.generateOrder(HttpRequestKey.GENERATE_ORDER_ID);
    }

    @Override
    public void connect(OnConnectListenter mOnConnectListenter) {
        // Stored before disconnect, because resertAllStatus resets only the connection state and
        // leaves the listeners alone.
        mGattCallback.getListenerInfo().mOnConnectListenter = mOnConnectListenter;
        // Drops any earlier scan, GATT and pending timers, so the previous attempt's timeout
        // cannot fire against this one.
        disconnect();
        if (mBluetoothHandler.mBluetoothModel == null) {
            BluetoothErrorInfo info = new BluetoothErrorInfo();
            info.errorMessage = "Unverified";
            info.errorCode = LogMessage.APPKEY_OR_PARTNERKEY_UNVERIFIED;
            if (mOnConnectListenter != null) {
                mOnConnectListenter.onConnectFailed(info);
            }
            return;
        }

        // An empty MAC means the device info is not known yet; the handler's WITH_CONNECT case
        // fills it in and then calls connectDevice.
        if (TextUtils.isEmpty(mBluetoothHandler.mBluetoothModel.macAddress)) {
            mHttpCallbackResult.getDeviceInfo(HttpRequestKey.GET_DEVICE_INFO_WITH_CONNECT);
        } else {
            connectDevice();
        }
    }

    public void getDeviceInfoFailed() {
        BluetoothErrorInfo info = new BluetoothErrorInfo();
        info.errorMessage = "network is error";
        info.errorCode = LogMessage.SERVER_IS_ERROR;
        // The connect listener takes precedence. The unlock listener hears only when no connect
        // listener is set, and the wake-up listener only when neither is.
        if (mGattCallback.getListenerInfo().mOnConnectListenter != null) {
            mGattCallback.getListenerInfo().mOnConnectListenter.onConnectFailed(info);
        } else if (mGattCallback.getListenerInfo().mOnUnlockListener != null) {
            mGattCallback.getListenerInfo().mOnUnlockListener.unlockFailed("network is error");
        } else if (mGattCallback.onWakeUpListener != null) {
            mGattCallback.onWakeUpListener.wakeUpCallback(info.errorCode, info.errorMessage);
        }

    }

    /**
     * Starts scanning and arms a single timeout of mBluetoothConfig.timeOut ms. The timeout fires
     * unless resertAllStatus removes it first, and acts only while isConnected is false.
     */
    public void connectDevice() {
        scanLeDevice();
        mBluetoothHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isConnected) {
                    return;
                }
                // Reset runs before the listener is told, so the scan, GATT and remaining timers
                // are already stopped when it reacts.
                resertAllStatus();
                if (mGattCallback.getListenerInfo().mOnConnectListenter != null) {
                    BluetoothErrorInfo info = new BluetoothErrorInfo();
                    info.errorMessage = "connect time out";
                    info.errorCode = LogMessage.CONNECT_TIME_OUT;
                    mGattCallback.getListenerInfo().mOnConnectListenter.onConnectFailed(info);
                } else if (mGattCallback.getListenerInfo().mOnUnlockListener != null) {
                    BluetoothErrorInfo info = new BluetoothErrorInfo();
                    info.errorMessage = "connect time out";
                    info.errorCode = LogMessage.CONNECT_TIME_OUT;
                    mGattCallback.getListenerInfo().mOnUnlockListener.unlockFailed(info.errorMessage);
                } else if (mGattCallback.onWakeUpListener != null) {
                    mGattCallback.onWakeUpListener.wakeUpCallback(LogMessage.CONNECT_TIME_OUT, "connect time out");
                }
            }
        }, mBluetoothConfig.timeOut);
        return;
    }

    private void scanLeDevice() {

        // Recorded here so that a later retry can reconnect without scanning again.
        this.lastMacAddress = mBluetoothHandler.mBluetoothModel.macAddress;
        mBluetoothAdapter.startLeScan(this.mLeScanCallback);

    }


    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Called for every result, but its flag arms the fallback only once per scan, and only
            // after some device has been seen.
            scanByAndroidO();
            Log.d(BluetoothConfig.SOS_TAG, device.getAddress().toLowerCase());
            // The comparison ignores case, so a model MAC of "AA:BB:CC:DD:EE:FF" matches an
            // advertised "aa:bb:cc:dd:ee:ff".
            if (mBluetoothHandler.mBluetoothModel.macAddress.toLowerCase().equals(device.getAddress().toLowerCase())) {
                // Only the first match connects; repeated advertisements from the same lock are
                // ignored.
                if (isAlreadyScanDevice == false) {
                    connectLockDevice(device, device.getAddress());
                }
            }


        }
    };

    /**
     * Reconnects straight to lastMacAddress on the UI thread, skipping the scan.
     */
    private void fastConnect() {
        ThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BluetoothDevice device = mBluetoothAdapter
                        .getRemoteDevice(lastMacAddress);
                if (device == null) {
                    return;
                }
                mBluetoothGatt = null;
                //调用它将会回调BluetoothGattCallback onConnectionStateChange（）方法。
                mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
                // The flag is still set from the first attempt, so this posts no new check: each
                // attempt gets at most one automatic retry until reset.
                retryIfConnectLong();
            }
        });
    }


    /**
     * 关闭蓝牙连接
     */
    @Override
    public void disconnect() {
        resertAllStatus();
    }

    /**
     * 关闭蓝牙
     */
    public void disconnectDevice() {
        isConnected = false;
        if (mBluetoothAdapter != null) {
            // Stops the scan so that no further results can trigger connectLockDevice.
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }

        synchronized (this) {
            if (mBluetoothGatt != null) {
                // Refreshes the cached services before disconnect and close, so the next
                // connection does not reuse stale services.
                refreshDeviceCache(mBluetoothGatt);
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
                // Cleared so that a later retry skips closing a GATT that is already closed.
                mBluetoothGatt = null;
            }
        }
    }

    /**
     * 关闭蓝牙状态重置
     */
    public void resertAllStatus() {
        // Reset the flags so the next attempt can connect and arm its retry and fallback timers
        // again, then drop all pending handler work.
        initConnectStatus();
        isExecRetryIfConnectLong = false;
        isScanByAndroidO = false;
        disconnectDevice();
        if (mBluetoothHandler != null) {
            // With a null token this removes every pending runnable (timeout, retry, fallback) and
            // any queued request messages still waiting on this handler.
            mBluetoothHandler.removeCallbacksAndMessages(null);
        }
    }

    private void initConnectStatus() {

        isAlreadyScanDevice = false;
    }

    /**
     * Calls BluetoothGatt's non-public refresh by reflection. If getMethod cannot find it, it
     * throws rather than returning null; any exception is printed and the method yields false.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            if (gatt != null) {
                Method localMethod = gatt.getClass().getMethod("refresh");
                if (localMethod != null) {
                    return (Boolean) localMethod.invoke(gatt);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Waits RETRY_CONNECT_DELAYED ms on the handler, so resertAllStatus cancels it, then closes the
     * old GATT and connects to the last MAC without scanning.
     */
    public void retryConnect() {
        mBluetoothHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.close();
                }
                fastConnect();
            }
        }, RETRY_CONNECT_DELAYED);
    }

    @Override
    public void verfication(OnVerficationListenter mOnVerficationListenter) {
        // Only the first call does anything; later calls, even with another listener, are ignored
        // because mHttpCallbackResult stays set.
        if (mHttpCallbackResult == null) {
            mGattCallback.getListenerInfo().mOnVerficationListenter = mOnVerficationListenter;
            mHttpCallbackResult = new HttpCallbackResult(this);
            mHttpCallbackResult.verfication(HttpRequestKey.GET_DEVICE_INFO_VERIFICATION);
        }
    }

    private void scanByAndroidO() {
        try {
            // On API 26 and later, a 5-second direct connect by MAC backs up the scan in case the
            // matching advertisement is never seen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (isScanByAndroidO == false) {
                    isScanByAndroidO = true;
                    mBluetoothHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the fallback if a scan match has already chosen the device.
                            if (!isAlreadyScanDevice) {
                                BluetoothDevice device = mBluetoothAdapter
                                        .getRemoteDevice(mBluetoothHandler.mBluetoothModel.macAddress);
                                connectLockDevice(device, mBluetoothHandler.mBluetoothModel.macAddress);
                            }
                            // Reset after the check, so a later scan result can arm a new
                            // fallback.
                            isScanByAndroidO = false;
                        }
                    }, 5000);
                }
            }
        } catch (Exception e) {
            // On any exception the flag is cleared, so a later scan result can try to arm the
            // fallback again.
            isScanByAndroidO = false;
            e.printStackTrace();
        }
    }

    /**
     * Sets the flag and stops the scan on the calling thread before posting the connect, so
     * results that arrive during the hand-off are ignored.
     */
    private void connectLockDevice(final BluetoothDevice device, String mac) {
        isAlreadyScanDevice = true;
        lastMacAddress = mac;
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        ThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
                retryIfConnectLong();
            }
        });
    }

    /**
     * Ten seconds after the first GATT connect of an attempt, if isConnected is still false, calls
     * retryConnect, which closes the GATT and reconnects by MAC after 300 ms.
     */
    private void retryIfConnectLong() {
        if (isExecRetryIfConnectLong == false) {
            isExecRetryIfConnectLong = true;
            mBluetoothHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isConnected == false) {
                        RealBluetooth.this.retryConnect();
                    }
                }
            }, 10000);
        }
    }
}
