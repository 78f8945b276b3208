/*
 * Tests the two single-button tiles that talk to the CMU: the test pattern player on tile 2 and
 * the screenshot screen on tile 3. The button's progress shows its state, as these tests assert
 * it: 50 while a command waits for its answer, 100 when the pattern runs, 0 when idle and -1 after
 * an error. pressAndWaitFor presses the button and checks the sent command and the progress of 50.
 * reply sends one answer line and waits for the progress it should cause.
 */
package com.quaderix.lukasz.smartmazdaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.Spinner;

import com.dd.CircularProgressButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TestPlayerAndScreenShotTest {
    private final AppHost host = new AppHost().wireService();

    @After
    public void stopService() throws Exception {
        host.stopService();
    }

    /**
     * Sends Back through the screen's own key handler, as the real key would reach it.
     */
    private static void back(Activity screen) {
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private CircularProgressButton pressAndWaitFor(Activity screen, int button, String command) throws Exception {
        CircularProgressButton pressed = screen.findViewById(button);
        pressed.performClick();
        assertEquals(command, host.cmu.read());
        // The progress reads 50 right after the click, before any answer arrives.
        assertEquals(50, pressed.getProgress());
        return pressed;
    }

    private void reply(String line, CircularProgressButton button, int progress) throws Exception {
        // Each reply ends with a newline because the link carries one message per line.
        host.cmu.send(line + "\n");
        AppHost.waitFor(() -> button.getProgress() == progress);
    }

    @Test
    public void testPatternStartsAndStops() throws Exception {
        ActivityTestMoviePlayer player = (ActivityTestMoviePlayer) host.openTile(2);
        Spinner spinner = player.findViewById(R.id.test_spinner);
        assertEquals(5, spinner.getCount());
        // Picking entry 2 shows testpattern_2 and makes the start command carry "checkers-8".
        spinner.setSelection(2);
        AppHost.idle();
        ImageView preview = player.findViewById(R.id.test_pattern);
        assertEquals(R.drawable.testpattern_2, shadowOf(preview.getDrawable()).getCreatedFromResId());

        CircularProgressButton button = pressAndWaitFor(player, R.id.test_button, "CMD_TESTMOVIEPLAYER_START%checkers-8");
        // The spinner is locked while a pattern is starting or running.
        assertFalse(spinner.isEnabled());
        // While busy, Back shows test_movie_player_msg_4 and keeps the screen open.
        back(player);
        assertEquals(host.app.getString(R.string.test_movie_player_msg_4), ShadowToast.getTextOfLatestToast());
        assertFalse(player.isFinishing());

        // The reply STARTED moves the button to 100; a second press then sends a kill, and EXIT
        // returns the button to 0 and unlocks the spinner.
        reply("RET_TESTMOVIEPLAYER_STARTED", button, 100);
        pressAndWaitFor(player, R.id.test_button, "CMD_TESTMOVIEPLAYER_KILL");
        reply("RET_TESTMOVIEPLAYER_EXIT", button, 0);
        assertTrue(spinner.isEnabled());
        // no watchdog is left behind
        AppHost.idleFor(8000);
        assertEquals(0, button.getProgress());
        back(player);
        assertTrue(player.isFinishing());
    }

    @Test
    public void testPatternErrorsAndWatchdog() throws Exception {
        ActivityTestMoviePlayer player = (ActivityTestMoviePlayer) host.openTile(2);
        // With the spinner untouched, the start command carries "smpte".
        CircularProgressButton button = pressAndWaitFor(player, R.id.test_button, "CMD_TESTMOVIEPLAYER_START%smpte");
        reply("RET_TESTMOVIEPLAYER_ERROR%No decoder", button, -1);
        assertEquals("CMD_TESTMOVIEPLAYER_KILL", host.cmu.read());
        assertEquals("No decoder", AppHost.footer(player));

        // a press after an error only makes the button idle again
        button.performClick();
        assertEquals(0, button.getProgress());
        assertEquals(host.app.getString(R.string.status_bar_msg_4), AppHost.footer(player));
        pressAndWaitFor(player, R.id.test_button, "CMD_TESTMOVIEPLAYER_START%smpte");
        // An error with no text shows status_bar_msg_6.
        reply("RET_TESTMOVIEPLAYER_ERROR", button, -1);
        assertEquals("CMD_TESTMOVIEPLAYER_KILL", host.cmu.read());
        assertEquals(host.app.getString(R.string.status_bar_msg_6), AppHost.footer(player));

        button.performClick();
        pressAndWaitFor(player, R.id.test_button, "CMD_TESTMOVIEPLAYER_START%smpte");
        // With no answer for 8 s, the button goes to -1, the footer shows status_bar_msg_5 and a
        // kill is sent.
        AppHost.idleFor(8000);
        assertEquals(-1, button.getProgress());
        assertEquals(host.app.getString(R.string.status_bar_msg_5), AppHost.footer(player));
        assertEquals("CMD_TESTMOVIEPLAYER_KILL", host.cmu.read());
    }

    @Test
    public void aDestroyedTestPlayerLeavesNoReceiverOrWatchdog() throws Exception {
        ActivityTestMoviePlayer player = (ActivityTestMoviePlayer) host.openTile(2);
        pressAndWaitFor(player, R.id.test_button, "CMD_TESTMOVIEPLAYER_START%smpte");
        // the system destroys it, as on a rotation
        AppHost.front.pause().stop().destroy();
        // Checks that the USB receiver is no longer registered.
        assertFalse(shadowOf(host.app).getRegisteredReceivers().stream().anyMatch(wrapper -> wrapper.broadcastReceiver == player.USBStatusReceiver));
        // After 8 s the next command is NEXT, so no kill came from a leftover timeout.
        AppHost.idleFor(8000);
        assertTrue(host.app.serverSend("NEXT"));
        assertEquals("NEXT", host.cmu.read());
    }

    @Test
    public void screenshotIsTakenAndReported() throws Exception {
        ActivityScreenShot screen = (ActivityScreenShot) host.openTile(3);
        CircularProgressButton button = pressAndWaitFor(screen, R.id.screenshot_button, "CMD_SCREENSHOT_START");
        // Back while a shot is pending shows mainmenu_gen_2 and keeps the screen open.
        back(screen);
        assertEquals(host.app.getString(R.string.mainmenu_gen_2), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // The status text returns the button to 0 and appears as a toast; after that, Back closes
        // the screen.
        reply("RET_SCREENSHOT_STATUS%Saved shot_1.png", button, 0);
        assertEquals("Saved shot_1.png", ShadowToast.getTextOfLatestToast());
        back(screen);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void screenshotErrorAndWatchdog() throws Exception {
        ActivityScreenShot screen = (ActivityScreenShot) host.openTile(3);
        CircularProgressButton button = pressAndWaitFor(screen, R.id.screenshot_button, "CMD_SCREENSHOT_START");
        reply("RET_SCREENSHOT_ERROR%No space left", button, -1);
        assertEquals("No space left", AppHost.footer(screen));

        // A press after the error only resets the button and shows status_bar_msg_4.
        button.performClick();
        assertEquals(host.app.getString(R.string.status_bar_msg_4), AppHost.footer(screen));
        pressAndWaitFor(screen, R.id.screenshot_button, "CMD_SCREENSHOT_START");
        // With no answer for 10 s, the button goes to -1 and the footer shows status_bar_msg_5.
        AppHost.idleFor(10000);
        assertEquals(-1, button.getProgress());
        assertEquals(host.app.getString(R.string.status_bar_msg_5), AppHost.footer(screen));
    }
}
