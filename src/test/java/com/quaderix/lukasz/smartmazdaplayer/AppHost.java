package com.quaderix.lukasz.smartmazdaplayer;

import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric: the bound service, USB, USB debugging, the main looper and
 * the screens that the app starts. The CMU is played by a plain socket (Cmu).
 */
class AppHost {
    static final int PORT = 53517;

    final CustomSocketApplication app = (CustomSocketApplication) RuntimeEnvironment.getApplication();
    private ServiceSocketServer service;
    Cmu cmu;
    /** The controller of the screen started last, to take it through its lifecycle. */
    static ActivityController<? extends Activity> front;

    AppHost() {
        // The phone's animator duration scale set to off: the header's pictures pan and zoom
        // without end, and the main looper would never be idle.
        ValueAnimator.setDurationScale(0);
    }

    /** Robolectric creates no service for bindService: hand it the real one's binder. */
    AppHost wireService() {
        service = Robolectric.setupService(ServiceSocketServer.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ServiceSocketServer.class), service.onBind(new Intent()));
        // as on a phone, unbinding calls no onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        return this;
    }

    /** The app unbinds; the phone then calls the service's onUnbind, which Robolectric does not. */
    void serviceStop() {
        app.serviceStop();
        service.onUnbind(new Intent());
    }

    /** Stops the server that the app's bind started, so that the next run can listen again. */
    void stopService() throws IOException {
        try {
            idle();
            if (cmu != null) {
                cmu.close();
                waitFor(() -> !app.isClientConnected());
            }
        } finally {
            if (service != null && app.isServiceRunning()) {
                service.onUnbind(new Intent());
            }
        }
    }

    void usb(boolean connected) {
        app.sendStickyBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", connected));
        idle();
    }

    void usbDebugging(boolean enabled) {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ADB_ENABLED, enabled ? 1 : 0);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, for five seconds at most. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** Starts the launcher activity from the manifest's launcher intent. */
    Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    /** Builds and resumes the screen that the given one started last, or returns null. */
    static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    private static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            front = Robolectric.buildActivity(type, intent).setup();
            idle();
            return front.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A later start: through the splash to the main menu. */
    ActivityMainMenu mainMenu() {
        ActivitySettings.pref_set_firstlaunch(app, false);
        Activity splash = launch();
        idleFor(4000);
        return (ActivityMainMenu) next(splash);
    }

    /** The CMU connects once the app's server listens, and the app has seen it. */
    Cmu connectCmu() throws IOException {
        waitFor(app::isServiceRunning);
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            try {
                Cmu cmu = new Cmu();
                waitFor(app::isClientConnected);
                return cmu;
            } catch (java.net.ConnectException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                idle();
            }
        }
    }

    /** With USB, debugging and the CMU present: the screen that the menu's tile opens. */
    Activity openTile(int tile) throws IOException {
        usb(true);
        usbDebugging(true);
        ActivityMainMenu menu = mainMenu();
        cmu = connectCmu();
        cmu.read();
        cmu.send("RET_REVISION%11.0\n");
        waitFor(() -> ShadowLog.getLogsForTag("Smart MZD Player").stream().anyMatch(log -> log.msg.contains("CMU app revision")));
        ((ListView) menu.findViewById(R.id.mainmenu_listview)).performItemClick(null, tile, tile);
        return next(menu);
    }

    static String footer(Activity activity) {
        return ((TextView) activity.findViewById(R.id.footer_info)).getText().toString();
    }

    /** The car's side: reads the NUL-ended commands and writes reply lines. */
    static class Cmu implements AutoCloseable {
        final Socket socket;
        private final InputStream in;

        Cmu() throws IOException {
            socket = new Socket("127.0.0.1", PORT);
            socket.setSoTimeout(5000);
            in = socket.getInputStream();
        }

        void send(String lines) throws IOException {
            socket.getOutputStream().write(lines.getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().flush();
        }

        /** The next command, without its NUL; null when the app closed the connection. */
        String read() throws IOException {
            ByteArrayOutputStream command = new ByteArrayOutputStream();
            for (int b = in.read(); b != 0; b = in.read()) {
                if (b < 0) {
                    return null;
                }
                command.write(b);
            }
            return command.toString(StandardCharsets.UTF_8);
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
