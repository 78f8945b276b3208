/*
 * Checks the app's bridge between the socket client playing the CMU and the screen in front.
 * Incoming lines reach the screen's handler one at a time, and serverSend writes to the current
 * client. Only one client is served at a time, a stopped service sends nothing, and USB state
 * broadcasts are relayed. Each test gets a freshly wired host, and @After stops the server.
 */
package com.quaderix.lukasz.smartmazdaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * Each test instance wires its own service binder, before the test's first bind.
     */
    private final AppHost host = new AppHost().wireService();
    private final CustomSocketApplication app = host.app;

    /**
     * Runs even when a test fails, so the fixed port is released for the next test.
     */
    @After
    public void stopService() throws Exception {
        host.stopService();
    }

    /** Stands for the screen in front: records what the bridge hands it. */
    private List<String> recordScreenMessages() {
        final List<String> seen = new ArrayList<>();
        // Replaces the screen's handler on the main looper. Messages then go to the list and
        // arrive while waitFor idles the looper.
        app.setActivityHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                seen.add(msg.obj.toString());
            }
        });
        return seen;
    }

    @Test
    public void cmuAndScreenTalkThroughTheBridge() throws Exception {
        host.usb(true);
        host.usbDebugging(true);
        ActivityMainMenu menu = host.mainMenu();
        // This is the footer text shown while a client is connected, as the main menu test shows.
        String connected = app.getString(R.string.status_bar_msg_4);
        try (AppHost.Cmu cmu = host.connectCmu()) {
            // Waiting for the footer makes sure the app has registered the client before the test
            // reads its first command.
            AppHost.waitFor(() -> AppHost.footer(menu).equals(connected));
            // the menu's first command, NUL-ended
            assertEquals("CMD_CHECK_REVISION", cmu.read());

            // The recorder is installed after the connect, so the connect status went to the menu
            // and the list starts empty.
            List<String> seen = recordScreenMessages();
            // Two lines in one write arrive as two messages, each without its newline.
            cmu.send("RET_ONE%1\nRET_TWO%2\n");
            AppHost.waitFor(() -> seen.size() == 2);
            assertEquals(Arrays.asList("RET_ONE%1", "RET_TWO%2"), seen);
            // a line that comes in two reads reaches the screen whole
            cmu.send("RET_THR");
            // The pause sends the halves as separate reads. The app holds back "RET_THR" until the
            // newline comes.
            Thread.sleep(200);
            cmu.send("EE%3\n");
            AppHost.waitFor(() -> seen.size() > 2);
            assertEquals(Arrays.asList("RET_ONE%1", "RET_TWO%2", "RET_THREE%3"), seen);

            // Returns true only with a client connected. The client reads the command with its NUL
            // end removed.
            assertTrue(app.serverSend("X"));
            assertEquals("X", cmu.read());
        }
        // Closing the socket in try-with-resources is seen by the app as a disconnect.
        AppHost.waitFor(() -> !app.isClientConnected());
    }

    @Test
    public void aClientThatLeavesOrIsReplacedGetsNothing() throws Exception {
        // No USB or debugging is set here, yet the server still starts.
        host.mainMenu();
        List<String> seen = recordScreenMessages();
        // no client yet
        assertFalse(app.serverSend("LOST"));

        // Connecting yields one status message to the screen.
        AppHost.Cmu first = host.connectCmu();
        assertEquals(Arrays.asList("RET_STATUS%CLIENT_CONNECTED"), seen);
        // A plain socket is used because connectCmu would return at once while the first client
        // still counts as connected.
        AppHost.Cmu second = new AppHost.Cmu();
        // the first is closed
        assertNull(first.read());
        // The replacement adds two messages, and the last of them is the second client's connect
        // status.
        AppHost.waitFor(() -> seen.size() == 3);
        assertEquals("RET_STATUS%CLIENT_CONNECTED", seen.get(2));
        assertTrue(app.isClientConnected());
        assertTrue(app.serverSend("NEXT"));
        assertEquals("NEXT", second.read());

        // the client leaves
        second.close();
        AppHost.waitFor(() -> !app.isClientConnected());
        assertEquals("RET_STATUS%CLIENT_DISCONNECTED", seen.get(seen.size() - 1));
        // With no client left, the command is refused.
        assertFalse(app.serverSend("LOST"));
        first.close();

        // what was refused never reaches a later client
        try (AppHost.Cmu third = host.connectCmu()) {
            // The third client's first read is NEW, not one of the refused LOST commands.
            assertTrue(app.serverSend("NEW"));
            assertEquals("NEW", third.read());
        }
    }

    @Test
    public void aStoppedServiceIsNotRunningAndSendsNothing() throws Exception {
        host.mainMenu();
        try (AppHost.Cmu cmu = host.connectCmu()) {
            // Unbinds the way a phone does. The client's socket stays open inside the try, yet
            // nothing is sent.
            host.serviceStop();
            assertFalse(app.isServiceRunning());
            assertFalse(app.serverSend("LOST"));
        }
    }

    @Test
    public void usbStateIsRelayedAsUsbStatus() {
        // A plain broadcast, unlike AppHost.usb's sticky one. The app answers with its own
        // "usb-status" broadcast.
        app.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", true));
        AppHost.idle();
        assertEquals("usb-connected", lastUsbStatus());
        app.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", false));
        AppHost.idle();
        assertEquals("usb-disconnected", lastUsbStatus());
    }

    /**
     * Scans every broadcast recorded so far and keeps the last "usb-status" extra, or null if
     * there is none.
     */
    private String lastUsbStatus() {
        String status = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("usb-status".equals(intent.getAction())) {
                status = intent.getStringExtra("usb-status");
            }
        }
        return status;
    }
}
