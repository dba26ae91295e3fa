// Stand-in for the Bluetooth lock, a device: one for each vehicle, over Robolectric's Bluetooth
// shadows. It answers the app's LE scan with its MAC, accepts connectGatt, offers the
// BluetoothUUID service and answers the frames written to its write characteristic with
// notifications on its read characteristic: 7b 5b, a length byte, the reply id, then the payload.
// Its events reach the app on the main looper, as a phone's Bluetooth stack calls back.
package com.quabedex.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lanmerio.bluetooth.constant.BluetoothUUID;

public class LockStandIn {
    private static final byte[] TOKEN_REQUEST = new byte[16];
    private static final byte BATTERY = (byte) 0x85;
    private static final byte[] VERSION = {0x01, 0x02};

    public final BluetoothDevice device;
    /** The latest connection's GATT. */
    public BluetoothGatt gatt;
    public int scans;
    public int connections;
    /** Whether scans see it; a lock out of their sight still takes a connection by its MAC. */
    public boolean advertising = true;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic read;
    private final byte[] key;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<BluetoothAdapter.LeScanCallback> answeredScans = new HashSet<>();
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private final SecureRandom random = new SecureRandom();
    private byte[] randomKey;
    private boolean open;

    public LockStandIn(BluetoothAdapter adapter, String mac, String bleKey) {
        device = adapter.getRemoteDevice(mac);
        key = bleKey.substring(0, 16).getBytes(StandardCharsets.US_ASCII);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Answers each LE scan that the app started since the last call. Returns whether it did. */
    public boolean advertise(BluetoothAdapter adapter) {
        if (!advertising) {
            return false;
        }
        Set<BluetoothAdapter.LeScanCallback> scanning = new HashSet<>(shadowOf(adapter).getLeScanCallbacks());
        answeredScans.retainAll(scanning);
        boolean answered = false;
        for (BluetoothAdapter.LeScanCallback callback : scanning) {
            if (answeredScans.add(callback)) {
                scans++;
                answered = true;
                callback.onLeScan(device, -60, new byte[]{2, 0x01, 0x06});
            }
        }
        return answered;
    }

    /** Drops the link, as a lock does that goes out of range. */
    public void dropLink() {
        BluetoothGattCallback callback = app;
        post(gatt, () -> callback.onConnectionStateChange(gatt, 0x08, BluetoothProfile.STATE_DISCONNECTED));
    }

    private void accept(BluetoothGatt newGatt) {
        connections++;
        gatt = newGatt;
        app = shadowOf(newGatt).getGattCallback();
        frame.reset();
        BluetoothGattService service = new BluetoothGattService(BluetoothUUID.bltServerUUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        read = new BluetoothGattCharacteristic(BluetoothUUID.readDataUUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        read.addDescriptor(new BluetoothGattDescriptor(BluetoothUUID.CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(read);
        service.addCharacteristic(new BluetoothGattCharacteristic(BluetoothUUID.writeDataUUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(newGatt).addDiscoverableService(service);
        BluetoothGattCallback callback = app;
        // The shadow reports discovery and writes to this callback, which hands them on to the app.
        shadowOf(newGatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                callback.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                callback.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                if (characteristic.getUuid().equals(BluetoothUUID.writeDataUUID)) {
                    receive(characteristic.getValue().clone());
                }
                callback.onCharacteristicWrite(g, characteristic, status);
            }
        });
        post(newGatt, () -> callback.onConnectionStateChange(newGatt, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_CONNECTED));
    }

    private void receive(byte[] bytes) {
        if (frame.size() == 0 && Arrays.equals(bytes, TOKEN_REQUEST)) {
            randomKey = new byte[4];
            random.nextBytes(randomKey);
            // bytes 4 to 6 unused, 7 the battery, 8 to 11 the random key, 12 and 13 the version
            notifyApp(0x91, 0, 0, 0, BATTERY, randomKey[0], randomKey[1], randomKey[2], randomKey[3],
                    VERSION[0], VERSION[1]);
            return;
        }
        frame.write(bytes, 0, bytes.length);
        byte[] data = frame.toByteArray();
        if (data.length < 3 || data[0] != 0x7b || data[1] != 0x5b) {
            frame.reset();
            return;
        }
        // 7b 5b, the length, the command id, the payload and the XOR of the id and the payload
        int total = (data[2] & 0xff) + 5;
        if (data.length < total) {
            return;
        }
        frame.reset();
        byte xor = 0;
        for (int i = 3; i < total - 1; i++) {
            xor ^= data[i];
        }
        boolean intact = xor == data[total - 1];
        if (data[3] == 0x62) {
            notifyApp(0x92, unlock(intact, Arrays.copyOfRange(data, total - 17, total - 1)));
        } else if (data[3] == 0x63) {
            notifyApp(0x93, intact && open ? 0 : 1);
            open = open && !intact;
        }
    }

    /** Opens when the cipher bytes decrypt to the random key last sent and "00000000". */
    private int unlock(boolean intact, byte[] cipherBytes) {
        if (!intact || randomKey == null) {
            return 1;
        }
        byte[] plain;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            plain = cipher.doFinal(cipherBytes);
        } catch (GeneralSecurityException e) {
            return 1;
        }
        StringBuilder expected = new StringBuilder();
        for (byte b : randomKey) {
            expected.append(String.format("%02x", b & 0xff));
        }
        expected.append("00000000");
        if (!Arrays.equals(plain, expected.toString().getBytes(StandardCharsets.US_ASCII))) {
            return 1;
        }
        randomKey = null;
        open = true;
        return 0;
    }

    private void notifyApp(int replyId, int... payload) {
        byte[] value = new byte[payload.length + 4];
        value[0] = 0x7b;
        value[1] = 0x5b;
        value[2] = (byte) payload.length;
        value[3] = (byte) replyId;
        for (int i = 0; i < payload.length; i++) {
            value[i + 4] = (byte) payload[i];
        }
        BluetoothGatt target = gatt;
        BluetoothGattCallback callback = app;
        BluetoothGattCharacteristic characteristic = read;
        post(target, () -> {
            characteristic.setValue(value);
            callback.onCharacteristicChanged(target, characteristic);
        });
    }

    /** Hands an event to the app on the main looper, unless the app has closed that GATT. */
    private void post(BluetoothGatt target, Runnable event) {
        main.post(() -> {
            if (!shadowOf(target).isClosed()) {
                event.run();
            }
        });
    }
}
