/*
 * Runs MainActivity through DartSide, which stands up the server and locks, starts the activity
 * and sends calls on its method channel, waiting until each call is answered. The tests cover key
 * verification at start-up and the location-permission request that must be granted before the
 * channel answers. They also cover the connect, unlock, lock and disconnect replies, including
 * failures from the server, a lock that never answers, a lock out of scan range and a dropped
 * link. A null from send means no reply came before DartSide gave up.
 */
package com.quabedex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.quabedex.standin.DartSide;
import com.quabedex.standin.LockStandIn;

import java.io.IOException;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's jobs, called over its method channel as the Dart side calls them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private DartSide dart;

    @After
    public void stop() {
        dart.stop();
    }

    /**
     * The flag decides whether DartSide grants both location permissions before the activity
     * starts.
     */
    private void launch(boolean permissions) throws IOException {
        dart = new DartSide(permissions);
        dart.launch();
    }

    /**
     * Connects to vehicle 860000001, whose lock the later tests reach as locks.get(0).
     */
    private void connect() throws IOException {
        launch(true);
        assertEquals("Connected", dart.send("connect", Map.of("qr_code", "860000001")));
    }

    @Test
    public void startUpVerifiesTheAppKeys() throws IOException {
        launch(true);
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(log -> log.msg.equals("Verification Successful")));
    }

    @Test
    public void startUpWithRefusedKeysShowsTheServersMessage() throws IOException {
        dart = new DartSide(true);
        // Emptying the server's partner list before launch makes it refuse the app's keys.
        dart.server.partners.clear();
        dart.launch();
        assertEquals("Verification failed appKey or partnerKey is wrong", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startUpWithTheServerDownShowsANetworkError() throws IOException {
        dart = new DartSide(true);
        // The server is stopped before launch, so verification cannot reach it.
        dart.stop();
        dart.launch();
        assertEquals("Verification failed network is error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutLocationPermissionsItAsksForThemAndOpensTheChannelOnceGranted() throws IOException {
        launch(false);
        ShadowActivity.PermissionsRequest request = shadowOf(dart.activity).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // Until the permissions are granted no handler is on the channel, so DartSide.send throws
        // instead of returning.
        assertThrows(IllegalStateException.class, () -> dart.send("disconnect", null));

        shadowOf(dart.activity).grantPermissions(request.requestedPermissions);
        // After granting, the test calls the result callback itself, with request code 0 as
        // requested.
        dart.activity.onRequestPermissionsResult(0, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("Disconnected", dart.send("disconnect", null));
    }

    @Test
    public void connectWakesTheLockUpAndNeedsAQrCode() throws IOException {
        connect();
        // Without a qr_code argument no reply comes, so send returns null.
        assertNull(dart.send("connect", null));
    }

    @Test
    public void connectAnswersConnectFailedWhenTheWakeUpFails() throws IOException {
        launch(true);
        // no such vehicle
        assertEquals("ConnectFailed", dart.send("connect", Map.of("qr_code", "999")));
        // a vehicle whose lock never answers: the connect timeout
        dart.server.vehicles.put("860000009", new String[]{"02:4C:4B:00:00:09", "0", "0123456789abcdef", "0"});
        assertEquals("ConnectFailed", dart.send("connect", Map.of("qr_code", "860000009")));
        // the server down
        dart.stop();
        assertEquals("ConnectFailed", dart.send("connect", Map.of("qr_code", "860000001")));
    }

    @Test
    public void aLockThatScansMissIsConnectedByItsMac() throws IOException {
        connect();
        assertEquals("Disconnected", dart.send("disconnect", null));
        // The lock the test connects through 860000002 now ignores scans; scans staying at 0 shows
        // that the app reached it by its MAC alone.
        dart.locks.get(1).advertising = false;
        assertEquals("Connected", dart.send("connect", Map.of("qr_code", "860000002")));
        assertEquals(0, dart.locks.get(1).scans);
    }

    @Test
    public void unlockOpensOncePerRandomKey() throws IOException {
        connect();
        assertEquals("UnlockSuccess", dart.send("unlock", null));
        assertEquals("UnlockFailed", dart.send("unlock", null));
    }

    @Test
    public void lockClosesAnOpenLockOnly() throws IOException {
        connect();
        assertEquals("UnlockSuccess", dart.send("unlock", null));
        assertEquals("LockSuccess", dart.send("lock", null));
        assertEquals("LockFailed", dart.send("lock", null));
    }

    @Test
    public void disconnectClosesTheGatt() throws IOException {
        connect();
        assertEquals("Disconnected", dart.send("disconnect", null));
        // locks.get(0).gatt is the GATT of the latest connection to that lock.
        assertTrue(shadowOf(dart.locks.get(0).gatt).isClosed());
    }

    @Test
    public void otherMethodsAreNotImplemented() throws IOException {
        launch(true);
        // refresh has no case in the handler, so the reply is notImplemented, which DartSide
        // reports as "not implemented".
        assertEquals("not implemented", dart.send("refresh", null));
    }

    @Test
    public void aDroppedLinkIsConnectedAgainWithoutANewScan() throws IOException {
        connect();
        LockStandIn lock = dart.locks.get(0);
        // Posts a disconnected state to the app's GATT callback on the main looper.
        lock.dropLink();
        // the reconnect's wake-up reply calls back again, and the Result takes no second reply
        assertTrue(dart.runUntil(() -> ShadowLog.getLogsForTag("MainActivity").stream()
                .filter(log -> log.msg.startsWith("Status callback")).count() == 2));
        // Two connections but only one scan means the reconnect went straight to the known device.
        assertEquals(2, lock.connections);
        assertEquals(1, lock.scans);
    }
}
