/*
 * Exposes lock control over a BluetoothProxy made by a factory. The Builder gathers a context, a
 * timeout, keys and a verification listener. build() creates the manager, which copies those
 * values into the BluetoothConfig object, obtains the proxy and starts verification at once.
 * Afterwards wakeUp, connectDevice, unlock, lock and disconnect forward to that proxy, each
 * checking the proxy first and, where one is passed, its listener. wakeUp also records the QR code
 * and the trip id before waking the device.
 */
package com.lanmerio;

import android.content.Context;
import android.text.TextUtils;

import com.lanmerio.ohbikeinterface.OnConnectListenter;
import com.lanmerio.ohbikeinterface.OnLockListener;
import com.lanmerio.ohbikeinterface.OnUnlockListener;
import com.lanmerio.ohbikeinterface.OnVerficationListenter;
import com.lanmerio.ohbikeinterface.OnWakeUpListener;

import java.util.Objects;

import lanmerio.bluetooth.BluetoothFactoryImpl;
import lanmerio.model.BluetoothConfig;
import lanmerio.ohbikeinterface.BluetoothFactory;
import lanmerio.ohbikeinterface.BluetoothProxy;

public class BluetoothManager {

    private BluetoothProxy mBluetoothProxy;
    private BluetoothConfig mBluetoothConfig;

    private BluetoothManager(Builder builder) {
        // Uses the object held in the static BLUETOOTH_CONFIG field rather than a new one, so
        // building a second manager overwrites the timeout and keys that any earlier manager reads
        // through it.
        mBluetoothConfig = BluetoothConfig.BLUETOOTH_CONFIG;
        mBluetoothConfig.timeOut = builder.timeOut;
        mBluetoothConfig.appKey = builder.appKey;
        mBluetoothConfig.partnerKey = builder.partnerKey;
        mBluetoothProxy = builder.mBluetoothFactory.createBluetoothProxy(builder.mContext);

        // Verification starts inside the constructor, as soon as the proxy exists, with whatever
        // listener the builder holds; that listener stays null unless verfication() was called.
        mBluetoothProxy.verfication(builder.mOnVerficationListenter);
    }

    /**
     * 醒來設備
     */
    public void wakeUp(String qrCode4RQ,String tripId, int connectTimeOut, OnWakeUpListener mOnWakeUpListener) {
        // The code is stored before the null checks below; setQrcode does its own proxy check and
        // keeps the previous code when this one is null or empty.
        setQrcode(qrCode4RQ);
        Objects.requireNonNull(mBluetoothProxy, "you must be call BluetoothManager.Builder.build() method");
        Objects.requireNonNull(mOnWakeUpListener, "onWakeUpListener is null");
        // tripId is written as a static field on BluetoothConfig rather than through
        // mBluetoothConfig, so it is shared by all instances.
        BluetoothConfig.tripId = tripId;
        mBluetoothProxy.wakeUp(mOnWakeUpListener);
    }

    /**
     * 解鎖
     */
    public void unlock(OnUnlockListener mOnUnlockListener) {
        Objects.requireNonNull(mBluetoothProxy, "you must be call BluetoothManager.Builder.build() method");
        Objects.requireNonNull(mOnUnlockListener, "onUnlockListener is null");
        mBluetoothProxy.unlock(mOnUnlockListener);
    }

    /**
     * 上鎖
     */
    public void lock(OnLockListener mOnLockListener) {
        Objects.requireNonNull(mBluetoothProxy, "you must be call BluetoothManager.Builder.build() method");
        Objects.requireNonNull(mOnLockListener, "onLockListener is null");
        mBluetoothProxy.lock(mOnLockListener);
    }

    /**
     * 連接設備
     */
    public void connectDevice(OnConnectListenter onConnectListenter) {
        if (mBluetoothProxy == null) {
            throw new RuntimeException("you must be call BluetoothManager.Builder.build() method");
        }
        Objects.requireNonNull(onConnectListenter, "onConnectListenter is null");
        mBluetoothProxy.connect(onConnectListenter);
    }


    /**
     * 斷開連接
     */
    public void disconnect() {
        if (mBluetoothProxy == null) {
            throw new RuntimeException("you must be call BluetoothManager.Builder.build() method");
        }

        mBluetoothProxy.disconnect();
    }


    /**
     * set qrcode
     */
    public void setQrcode(String qrcode) {
        if (mBluetoothProxy == null) {
            throw new RuntimeException("you must be call BluetoothManager.Builder.build() method");
        }
        // Ignoring an empty or null code means a wakeUp without a code reuses the one stored
        // earlier.
        if (TextUtils.isEmpty(qrcode)) {
            return;
        }
        mBluetoothConfig.qrCode = qrcode;
    }


    public static final class Builder {

        private Context mContext;
        private BluetoothFactory mBluetoothFactory;
        private OnVerficationListenter mOnVerficationListenter;

        /**
         * These defaults apply when the matching setter is never called: a timeout of 20000 and
         * empty keys.
         */
        private int timeOut = 20000;
        private String appKey = "";
        private String partnerKey = "";

        public Builder(Context context) {
            Objects.requireNonNull(context, "context not be null");
            this.mContext = context;
            // The factory is fixed here, and no builder method replaces it.
            mBluetoothFactory = new BluetoothFactoryImpl();
        }

        public Builder timeOut(int val) {
            timeOut = val;
            return Builder.this;
        }

        public Builder appKey(String val) {
            appKey = val;
            return Builder.this;
        }

        public Builder partnerKey(String val) {
            partnerKey = val;
            return Builder.this;
        }

        public Builder verfication(OnVerficationListenter onVerficationListenter) {
            mOnVerficationListenter = onVerficationListenter;
            return Builder.this;
        }

        /**
         * Each call makes a new manager, and so a new proxy and a fresh verification, while
         * writing into the same config object.
         */
        public BluetoothManager build() {
            return new BluetoothManager(Builder.this);
        }
    }
}
