// The start: it plays the Dart side of the app, which the Flutter host would run. Under
// Robolectric it starts com.quabedex.MainActivity against PlatformServer and a LockStandIn for each
// vehicle, as a user who has Bluetooth on and granted both location permissions (with
// --no-permissions, neither), sends the given method calls on method_channel_sharingos and prints
// each reply along with the app's log lines and toasts.
package com.quabedex.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.os.Looper;
import android.os.SystemClock;

import com.quabedex.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class DartSide {
    public static final String CHANNEL = "method_channel_sharingos";
    /** Real time without any event after which the clock moves on to the next delayed task. */
    private static final long QUIET_MS = 300;
    /** Real time without any event, and no delayed task left, after which no reply is coming. */
    private static final long GIVE_UP_MS = 10000;
    /** How far the clock may move while waiting for one reply. */
    private static final long CLOCK_BOUND_MS = 60000;

    public final PlatformServer server;
    public final BluetoothAdapter adapter;
    public final List<LockStandIn> locks = new ArrayList<>();
    public MainActivity activity;

    public DartSide(boolean permissions) throws IOException {
        server = new PlatformServer();
        server.pointAppHere();
        if (permissions) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        }
        adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        for (String[] vehicle : server.vehicles.values()) {
            locks.add(new LockStandIn(adapter, vehicle[0], vehicle[2]));
        }
    }

    /** Starts MainActivity and runs until its key verification has an answer. */
    public MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runUntil(() -> ShadowToast.shownToastCount() > 0 || ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(log -> log.msg.equals("Verification Successful")));
        return activity;
    }

    /**
     * Sends a method call as Dart does and runs until it is answered. Returns the success value,
     * "not implemented", or null when no reply came. A second reply throws, as Flutter's does.
     */
    public String send(String method, Map<String, Object> arguments) {
        String[] reply = new String[1];
        boolean handled = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(CHANNEL,
                new MethodCall(method, arguments), new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        submit(String.valueOf(result));
                    }

                    @Override
                    public void notImplemented() {
                        submit("not implemented");
                    }

                    private void submit(String value) {
                        if (reply[0] != null) {
                            throw new IllegalStateException("Reply already submitted");
                        }
                        reply[0] = value;
                    }
                });
        if (!handled) {
            throw new IllegalStateException("no handler on " + CHANNEL);
        }
        runUntil(() -> reply[0] != null);
        return reply[0];
    }

    /**
     * Runs the main looper and the locks until done. The clock moves on to the next delayed task
     * only after a quiet spell, in which the server's replies have had time to come in.
     */
    public boolean runUntil(BooleanSupplier done) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long clockBound = SystemClock.uptimeMillis() + CLOCK_BOUND_MS;
        long lastEvent = System.currentTimeMillis();
        while (!done.getAsBoolean()) {
            boolean event = false;
            for (LockStandIn lock : locks) {
                event |= lock.advertise(adapter);
            }
            if (!looper.isIdle()) {
                looper.idle();
                event = true;
            }
            long quiet = System.currentTimeMillis() - lastEvent;
            Duration next = looper.getNextScheduledTaskTime();
            if (event) {
                lastEvent = System.currentTimeMillis();
            } else if (quiet >= QUIET_MS && !next.isZero() && next.toMillis() <= clockBound) {
                looper.runToNextTask();
                lastEvent = System.currentTimeMillis();
            } else if (quiet >= GIVE_UP_MS) {
                return false;
            } else {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }
        return true;
    }

    public void stop() {
        server.stop();
    }

    public static void main(String[] args) {
        System.setProperty("dart.side.args", String.join("\n", args));
        org.junit.runner.Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs the start in Robolectric's sandbox. */
    @RunWith(RobolectricTestRunner.class)
    public static class Start {
        private int toastsShown;

        @Test
        public void run() throws IOException {
            ShadowLog.stream = System.out;
            List<String> calls = new ArrayList<>();
            for (String arg : System.getProperty("dart.side.args", "").split("\n")) {
                // An argument whose first word is key=value belongs to the call before it.
                if (arg.split("\\s+")[0].contains("=") && !calls.isEmpty()) {
                    calls.set(calls.size() - 1, calls.get(calls.size() - 1) + " " + arg);
                } else if (!arg.isEmpty()) {
                    calls.add(arg);
                }
            }
            DartSide dart = new DartSide(!calls.remove("--no-permissions"));
            try {
                dart.launch();
                printToasts();
                Iterator<String> lines = calls.isEmpty()
                        ? new BufferedReader(new InputStreamReader(System.in)).lines().iterator() : calls.iterator();
                while (lines.hasNext()) {
                    String line = lines.next();
                    String[] words = line.trim().split("\\s+");
                    if (words[0].isEmpty()) {
                        continue;
                    }
                    Map<String, Object> arguments = new HashMap<>();
                    for (String word : Arrays.copyOfRange(words, 1, words.length)) {
                        String[] keyValue = word.split("=", 2);
                        arguments.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
                    }
                    System.out.println("<< " + line.trim());
                    String reply;
                    try {
                        reply = dart.send(words[0], arguments.isEmpty() ? null : arguments);
                    } catch (RuntimeException e) {
                        reply = e.toString();
                    }
                    System.out.println(">> " + words[0] + ": " + (reply == null ? "no reply" : reply));
                    printToasts();
                }
            } finally {
                dart.stop();
            }
        }

        private void printToasts() {
            if (ShadowToast.shownToastCount() > toastsShown) {
                toastsShown = ShadowToast.shownToastCount();
                System.out.println(">> toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
    }
}
