package com.lanmerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanmerio.model.BluetoothErrorInfo;
import com.lanmerio.ohbikeinterface.OnConnectListenter;
import com.lanmerio.ohbikeinterface.OnVerficationListenter;
import com.quabedex.standin.DartSide;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lanmerio.model.BluetoothConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerTest {
    private DartSide dart;
    /**
     * Set only by the verification listener; tests poll it through runUntil.
     */
    private boolean verified;
    private final List<String> results = new ArrayList<>();
    /**
     * Records each connect outcome as "connected", or as the error's code and message joined by a
     * space, for example "5001 Unverified", so tests compare strings.
     */
    private final OnConnectListenter listener = new OnConnectListenter() {
        @Override
        public void onConnectSuccessful() {
            results.add("connected");
        }

        @Override
        public void onConnectFailed(BluetoothErrorInfo errorInfo) {
            results.add(errorInfo.errorCode + " " + errorInfo.errorMessage);
        }
    };

    @Before
    public void start() throws IOException {
        dart = new DartSide(true);
        // The SDK keeps the QR code in a static field, which outlives a test.
        BluetoothConfig.BLUETOOTH_CONFIG.qrCode = "";
    }

    @After
    public void stop() {
        dart.stop();
    }

    private BluetoothManager build() {
        return new BluetoothManager.Builder(RuntimeEnvironment.getApplication())
                .appKey("YOUR_APP_KEY")
                .partnerKey("YOUR_PARTNER_KEY")
                .verfication(new OnVerficationListenter() {
                    @Override
                    public void onVerficationSuccessful() {
                        verified = true;
                    }

                    @Override
                    public void onVerficationFailed(BluetoothErrorInfo errorInfo) {
                    }
                })
                .build();
    }

    /**
     * Returns only the first outcome added after this call; if none arrives, runUntil returns
     * false and the assertion fails instead of waiting forever.
     */
    private String connect(BluetoothManager manager) {
        int before = results.size();
        manager.connectDevice(listener);
        assertTrue(dart.runUntil(() -> results.size() > before));
        return results.get(before);
    }

    @Test
    public void connectDeviceConnectsToTheQrCodesLockAndStays() {
        BluetoothManager manager = build();
        assertTrue(dart.runUntil(() -> verified));
        manager.setQrcode("860000002");
        assertEquals("connected", connect(manager));
        // Thirty simulated seconds on the main looper run any delayed task, so a later failure
        // callback or a second connection would show up in the next two checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(List.of("connected"), results);
        // The test expects the lock at index 1 to be the one for this QR code, connected exactly
        // once.
        assertEquals(1, dart.locks.get(1).connections);
    }

    @Test
    public void connectDeviceReportsTheSdksErrorCodes() {
        BluetoothManager manager = build();
        // This connect is made before waiting for verification, so the SDK refuses it as
        // unverified.
        assertEquals("5001 Unverified", connect(manager));
        assertTrue(dart.runUntil(() -> verified));
        // The QR code is still the empty one set in start(), which yields the vehicle-not-found
        // code.
        assertEquals("6000 vehicle does not exist", connect(manager));
        dart.stop();
        manager.setQrcode("860000001");
        assertEquals("5002 network is error", connect(manager));
    }

    @Test
    public void wakeUpBeforeVerificationReportsUnverified() {
        List<String> wakeUps = new ArrayList<>();
        // No looper run follows, so the callback must fire before wakeUp returns.
        build().wakeUp("860000001", "trip", 20000, (type, message) -> wakeUps.add(type + " " + message));
        assertEquals(List.of("5001 Unverified"), wakeUps);
    }
}
