/*
 * Checks the main menu. The footer names the first missing condition (USB, then USB debugging,
 * then the CMU) and refuses tiles until all are present. Locked tiles show a toast instead. A CMU
 * revision mismatch ends the app. The test also covers the licence dialog, the exit tile and back
 * key, the scrolling header and the picture rotation. Each test builds the menu through the splash
 * with a bound service, and @After releases the server.
 */
package com.quaderix.lukasz.smartmazdaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Process;
import android.text.SpannableString;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.quaderix.lukasz.smartmazdaplayer.ActionBar.ActionBar_AlphaForegroundColorSpan;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    private final AppHost host = new AppHost().wireService();
    private final CustomSocketApplication app = host.app;

    @After
    public void stopService() throws Exception {
        host.stopService();
    }

    /**
     * The list's position 0 is the header placeholder, so tile 1 is the first option. Clicking
     * runs inline, and idle then runs any posted work.
     */
    private static void tap(ActivityMainMenu menu, int tile) {
        ListView list = menu.findViewById(R.id.mainmenu_listview);
        list.performItemClick(null, tile, tile);
        AppHost.idle();
    }

    /**
     * getNextStartedActivity consumes the intent, so each call sees only the starts since the last
     * call. It returns names such as ".ActivityDTCStatus".
     */
    private static String startedBy(ActivityMainMenu menu) {
        Intent intent = shadowOf(menu).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getShortClassName();
    }

    @Test
    public void footerShowsTheFirstMissingConditionAndGatesTheTiles() throws Exception {
        ActivityMainMenu menu = host.mainMenu();
        ListView list = menu.findViewById(R.id.mainmenu_listview);
        // the header placeholder and the ten tiles
        assertEquals(11, list.getAdapter().getCount());
        // Row 6 shows option 5, one less because of the header at position 0.
        View row = list.getAdapter().getView(6, null, list);
        assertEquals(app.getResources().getStringArray(R.array.mainmenu_options)[5],
                ((TextView) row.findViewById(R.id.mainmenu_row_title)).getText().toString());

        // Without USB the footer shows msg_3, and a tap starts nothing.
        assertEquals(app.getString(R.string.status_bar_msg_3), AppHost.footer(menu));
        tap(menu, 1);
        assertNull(startedBy(menu));
        assertEquals(app.getString(R.string.status_bar_msg_3), AppHost.footer(menu));

        // the USB relay reaches the menu
        host.usb(true);
        // With USB but without debugging the footer shows msg_2.
        assertEquals(app.getString(R.string.status_bar_msg_2), AppHost.footer(menu));
        // debugging has no broadcast: the menu reads it when it comes back
        host.usbDebugging(true);
        // Pausing and resuming the front controller makes the menu read the setting again, which
        // gives msg_1.
        AppHost.front.pause().resume();
        assertEquals(app.getString(R.string.status_bar_msg_1), AppHost.footer(menu));
        // Without the CMU even tile 6 starts nothing.
        tap(menu, 6);
        assertNull(startedBy(menu));

        // the footer text, once cleared by a started screen, is set again by a refused tap
        AppHost.Cmu cmu = host.connectCmu();
        assertEquals(app.getString(R.string.status_bar_msg_4), AppHost.footer(menu));
        // The tiles and the screens they open are at the same index. Each start leaves the footer
        // empty.
        int[] tiles = {1, 2, 3, 6, 8};
        String[] screens = {".ActivityMoviePlayer", ".ActivityTestMoviePlayer", ".ActivityScreenShot",
                ".ActivityDTCStatus", ".ActivitySettings"};
        for (int i = 0; i < tiles.length; i++) {
            tap(menu, tiles[i]);
            assertEquals(screens[i], startedBy(menu));
            assertEquals("", AppHost.footer(menu));
        }
        cmu.close();
        // Once the CMU leaves, the footer falls back to msg_1 and tile 2 is refused again.
        AppHost.waitFor(() -> AppHost.footer(menu).equals(app.getString(R.string.status_bar_msg_1)));
        tap(menu, 2);
        assertNull(startedBy(menu));
    }

    @Test
    public void lockedTilesShowTheDemoToastAndNoAd() {
        ActivityMainMenu menu = host.mainMenu();
        // The toast is reset per tile, so each assertion sees that tile's own toast. No dialog
        // opens at any point.
        for (int tile : new int[] {4, 5, 7}) {
            ShadowToast.reset();
            tap(menu, tile);
            assertEquals(app.getString(R.string.mainmenu_gen_1), ShadowToast.getTextOfLatestToast());
            assertNull(startedBy(menu));
        }
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aDifferentCmuRevisionEndsTheApp() throws Exception {
        host.usb(true);
        host.usbDebugging(true);
        ActivityMainMenu menu = host.mainMenu();
        try (AppHost.Cmu cmu = host.connectCmu()) {
            assertEquals("CMD_CHECK_REVISION", cmu.read());
            // asked again on each status update until a revision comes
            host.usb(true);
            assertEquals("CMD_CHECK_REVISION", cmu.read());

            // 10.0 differs from the 11.0 that the app accepts in theSameRevisionOnlyLogs.
            cmu.send("RET_REVISION%10.0\n");
            AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            // The dialog cannot be cancelled, so its positive button is the only way out.
            assertFalse(shadowOf(dialog).isCancelable());
            assertTrue(shadowOf(dialog).getMessage().toString().contains("CMU App rev.: 10.0"));

            // no more requests once a revision came
            host.usb(true);
            // PING being the next command read shows no CMD_CHECK_REVISION was sent after the USB
            // update.
            assertTrue(app.serverSend("PING"));
            assertEquals("PING", cmu.read());

            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHost.idle();
            // The button kills the process and unregisters the USB receiver.
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
            assertFalse(isRegistered(menu.USBStatusReceiver));
        }
    }

    @Test
    public void theSameRevisionOnlyLogs() throws Exception {
        host.usb(true);
        host.usbDebugging(true);
        host.mainMenu();
        try (AppHost.Cmu cmu = host.connectCmu()) {
            assertEquals("CMD_CHECK_REVISION", cmu.read());
            cmu.send("RET_REVISION%11.0\n");
            // The same revision sends nothing further, so PING is the next command, and no dialog
            // appears.
            assertTrue(app.serverSend("PING"));
            assertEquals("PING", cmu.read());
            AppHost.idle();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test
    public void licencesListTheLibraries() {
        ActivityMainMenu menu = host.mainMenu();
        // Tile 9 opens a dialog whose WebView holds the licence HTML.
        tap(menu, 9);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        WebView notices = (WebView) shadowOf(dialog).getView();
        String html = shadowOf(notices).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("AndroidAsync"));
        assertTrue(html.contains("Circular Progress Button"));
    }

    @Test
    public void exitTileAndBackEndTheApp() {
        ActivityMainMenu menu = host.mainMenu();
        tap(menu, 10);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(isRegistered(menu.USBStatusReceiver));

        // Resets the kill record and builds a new menu, so the back-key check stands on its own.
        ShadowProcess.reset();
        menu = host.mainMenu();
        // Back is consumed (true) and kills the process without a dialog.
        assertTrue(menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void scrollingMovesTheHeaderAndFadesTheTitleIn() {
        ActivityMainMenu menu = host.mainMenu();
        View header = menu.findViewById(R.id.mainmenu_header);
        View logo = menu.findViewById(R.id.mainmenu_header_logo);
        assertNotNull(menu.findViewById(android.R.id.home));
        assertEquals(0f, header.getTranslationY(), 0f);
        assertEquals(0, titleAlpha(menu));

        ListView list = menu.findViewById(R.id.mainmenu_listview);
        // Position 8 scrolls far enough for the header to reach its limit.
        list.setSelection(8);
        AppHost.idle();
        // The limit is the action bar height minus the header height, a negative shift that leaves
        // only a bar-high strip of the header in view.
        int limit = menu.get_action_bar_height() - app.getResources().getDimensionPixelSize(R.dimen.mainmenu_header_height);
        assertEquals(limit, header.getTranslationY(), 0f);
        assertTrue(logo.getScaleX() < 1f);
        // The title fades from alpha 0 to full (255) as the header collapses.
        assertEquals(255, titleAlpha(menu));
    }

    @Test
    public void headerPicturesTakeTurns() {
        ActivityMainMenu menu = host.mainMenu();
        ViewGroup pictures = menu.findViewById(R.id.mainmenu_header_picture);
        assertEquals(R.drawable.mainmenu_picture_00, frontPicture(pictures));
        // Each 10000 ms equals the view's swap delay, so the pictures alternate 00, 01, 00.
        AppHost.idleFor(10000);
        assertEquals(R.drawable.mainmenu_picture_01, frontPicture(pictures));
        AppHost.idleFor(10000);
        assertEquals(R.drawable.mainmenu_picture_00, frontPicture(pictures));
    }

    /**
     * The view's bringToFront puts the newest picture last among the children. Alpha 1 holds
     * because AppHost sets the animator duration scale to 0, so fades end at once.
     */
    private static int frontPicture(ViewGroup pictures) {
        ImageView front = (ImageView) pictures.getChildAt(pictures.getChildCount() - 1);
        assertEquals(1f, front.getAlpha(), 0f);
        return shadowOf(front.getDrawable()).getCreatedFromResId();
    }

    /**
     * Receivers are compared by identity among those Robolectric has recorded as registered.
     */
    private boolean isRegistered(BroadcastReceiver receiver) {
        return shadowOf(app).getRegisteredReceivers().stream().anyMatch(wrapper -> wrapper.broadcastReceiver == receiver);
    }

    /**
     * Applies the first alpha span of the action bar title to a fresh paint. Color.alpha of the
     * result gives the title's current opacity from 0 to 255.
     */
    private static int titleAlpha(ActivityMainMenu menu) {
        SpannableString title = (SpannableString) menu.getActionBar().getTitle();
        ActionBar_AlphaForegroundColorSpan span = title.getSpans(0, title.length(), ActionBar_AlphaForegroundColorSpan.class)[0];
        TextPaint paint = new TextPaint();
        span.updateDrawState(paint);
        return Color.alpha(paint.getColor());
    }
}
