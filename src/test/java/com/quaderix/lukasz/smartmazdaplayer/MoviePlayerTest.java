/*
 * Drives the movie player screen against the simulated CMU link that AppHost provides. Each test
 * opens tile 1, reads the list request, answers with movie paths, then clicks rows and checks the
 * control panel dialog and the commands that reach the CMU. Commands and replies are text lines
 * whose fields are split by '%'. The tests take each cmu.read() as the next command in the order
 * it was sent, so every command must be read in turn; some tests read the start command only to
 * discard it. After each reply a test waits until the UI shows it before asserting.
 */
package com.quaderix.lukasz.smartmazdaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MoviePlayerTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own host and link.
     */
    private final AppHost host = new AppHost().wireService();
    private ActivityMoviePlayer player;
    private AppHost.Cmu cmu;

    /**
     * Stops the service after every test so that its link and timers do not reach the next test.
     */
    @After
    public void stopService() throws Exception {
        host.stopService();
    }

    /** Opens the player from tile 1; the CMU answers the list with these paths. */
    private void open(String... paths) throws Exception {
        // Tile 1 opens the movie player; the cast fails if another screen opens.
        player = (ActivityMoviePlayer) host.openTile(1);
        cmu = host.cmu;
        // Until the CMU answers, the only row holds the placeholder text movie_player_msg_0.
        assertEquals(host.app.getString(R.string.movie_player_msg_0), row(0));
        assertEquals("CMD_LIST_OF_MOVIES", cmu.read());
        StringBuilder reply = new StringBuilder();
        for (String path : paths) {
            // Each path becomes its own reply line: two paths give "RET_LIST_OF_MOVIES%/m/1.mp4\n"
            // followed by "RET_LIST_OF_MOVIES%/m/2.mp4\n".
            reply.append("RET_LIST_OF_MOVIES%").append(path).append('\n');
        }
        cmu.send(reply.toString());
        // Waits for both conditions: the row count alone is not enough, because one path gives one
        // row, just as the placeholder does.
        AppHost.waitFor(() -> list().getCount() == paths.length && !row(0).equals(host.app.getString(R.string.movie_player_msg_0)));
    }

    private ListView list() {
        return player.findViewById(R.id.filelist);
    }

    private String row(int position) {
        return ((CustomFilesAdapter) list().getItemAtPosition(position)).get_filename();
    }

    private Dialog click(int position) {
        // No view is passed; the position is also used as the row id.
        list().performItemClick(null, position, position);
        // Runs the queued work of the click so that the panel exists before the latest dialog is
        // read.
        AppHost.idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void listStartStatusAndExitToTheNextMovie() throws Exception {
        // With the sort setting off, rows keep the order in which they were sent, so b.mp4 comes
        // first.
        open("/mnt/sd/Movies/b.mp4", "/mnt/sd/Movies/a.mp4");
        assertEquals("b.mp4", row(0));
        // The full path is split at the last slash: "/mnt/sd/Movies/b.mp4" gives the name "b.mp4"
        // and the path "/mnt/sd/Movies/", with the slash kept.
        assertEquals("/mnt/sd/Movies/", ((CustomFilesAdapter) list().getItemAtPosition(0)).get_path());

        Dialog panel = click(0);
        assertEquals("CMD_MOVIE_START%/mnt/sd/Movies/b.mp4", cmu.read());
        assertTrue(panel.isShowing());
        assertEquals("b.mp4", text(panel, R.id.filename_value));
        // The track shows position plus one over the row count: row 0 of 2 gives "1 / 2".
        assertEquals("1 / 2", text(panel, R.id.track_value));

        // The status fields are the state, the elapsed time and the total time.
        cmu.send("RET_MOVIE_STATUS%Playing%00:00:10%00:01:40\n");
        SeekBar bar = panel.findViewById(R.id.durationbar_value);
        // With 10 s elapsed of 100 s, the bar's max becomes 100 and its progress 10.
        AppHost.waitFor(() -> bar.getMax() == 100);
        assertEquals(10, bar.getProgress());
        assertEquals("Playing", text(panel, R.id.status_value));
        assertEquals("00:00:10/00:01:40", text(panel, R.id.duration_value));

        panel.findViewById(R.id.btn_pause).performClick();
        assertEquals("CMD_MOVIE_PAUSE", cmu.read());
        panel.findViewById(R.id.btn_mute).performClick();
        assertEquals("CMD_MOVIE_MUTE", cmu.read());
        // Simulates a drag: no seek is sent while the bar moves, only when the touch ends, and it
        // carries the final progress of 50.
        SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(bar);
        bar.setProgress(50);
        seek.onStopTrackingTouch(bar);
        assertEquals("CMD_MOVIE_SEEK%50", cmu.read());

        // An exit that no stop caused makes the screen start the next row and open a new panel for
        // it.
        cmu.send("RET_MOVIE_EXIT\n");
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != panel);
        assertFalse(panel.isShowing());
        assertEquals("CMD_MOVIE_START%/mnt/sd/Movies/a.mp4", cmu.read());
        assertEquals("2 / 2", text(ShadowDialog.getLatestDialog(), R.id.track_value));

        // stop ends it: the exit starts nothing more
        Dialog second = ShadowDialog.getLatestDialog();
        // After a stop, the exit closes the panel, and even 8 s later no new dialog has appeared.
        second.findViewById(R.id.btn_stop).performClick();
        assertEquals("CMD_MOVIE_STOP", cmu.read());
        cmu.send("RET_MOVIE_EXIT\n");
        AppHost.waitFor(() -> !second.isShowing());
        AppHost.idleFor(8000);
        assertEquals(second, ShadowDialog.getLatestDialog());
    }

    @Test
    public void backStopsTheMovieAndStartsNoOther() throws Exception {
        open("/m/1.mp4", "/m/2.mp4");
        Dialog panel = click(0);
        cmu.read();
        // Back during playback sends a stop rather than leaving the screen.
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("CMD_MOVIE_STOP", cmu.read());
        cmu.send("RET_MOVIE_EXIT\n");
        AppHost.waitFor(() -> !panel.isShowing());
        // the next command the CMU gets is this one, not a start
        assertTrue(host.app.serverSend("NEXT"));
        assertEquals("NEXT", cmu.read());
        assertFalse(player.isFinishing());
    }

    @Test
    public void sortedByNameWhenTheSettingAsks() throws Exception {
        // The setting is stored before the list arrives, so the list is sorted as it is received.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("PREF_MOVIE_PLAYER_ORDER_2", true).apply();
        open("/m/c.mp4", "/m/B.mp4", "/m/a.mp4");
        // The order ignores case: a, B, c. A plain character compare would put "B.mp4" first.
        assertEquals("a.mp4", row(0));
        assertEquals("B.mp4", row(1));
        assertEquals("c.mp4", row(2));
    }

    @Test
    public void nextAndPreviousWrapAround() throws Exception {
        open("/m/1.mp4", "/m/2.mp4", "/m/3.mp4");
        Dialog panel = click(0);
        assertEquals("CMD_MOVIE_START%/m/1.mp4", cmu.read());
        // Previous on the first row wraps to the last row, but only after the stop has been
        // answered with an exit.
        panel.findViewById(R.id.btn_prev).performClick();
        assertEquals("CMD_MOVIE_STOP", cmu.read());
        cmu.send("RET_MOVIE_EXIT\n");
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != panel);
        assertEquals("CMD_MOVIE_START%/m/3.mp4", cmu.read());
        Dialog last = ShadowDialog.getLatestDialog();
        // Next on the last row wraps back to the first row.
        last.findViewById(R.id.btn_next).performClick();
        assertEquals("CMD_MOVIE_STOP", cmu.read());
        cmu.send("RET_MOVIE_EXIT\n");
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != last);
        assertEquals("CMD_MOVIE_START%/m/1.mp4", cmu.read());
    }

    @Test
    public void anErrorClosesThePanelAndKillsThePlayer() throws Exception {
        open("/m/1.mp4");
        Dialog panel = click(0);
        cmu.read();
        // An error with text closes the panel, sends a kill and shows that text in the footer.
        cmu.send("RET_MOVIE_ERROR%Broken file\n");
        AppHost.waitFor(() -> !panel.isShowing());
        assertEquals("CMD_MOVIE_KILL", cmu.read());
        assertEquals("Broken file", AppHost.footer(player));

        Dialog again = click(0);
        cmu.read();
        // An error with no text shows status_bar_msg_6 in the footer instead.
        cmu.send("RET_MOVIE_ERROR\n");
        AppHost.waitFor(() -> !again.isShowing());
        assertEquals("CMD_MOVIE_KILL", cmu.read());
        assertEquals(host.app.getString(R.string.status_bar_msg_6), AppHost.footer(player));
    }

    @Test
    public void theWatchdogClosesASilentPlayer() throws Exception {
        open("/m/1.mp4");
        Dialog panel = click(0);
        cmu.read();
        // a running status keeps the panel past the first check
        cmu.send("RET_MOVIE_STATUS%Playing%00:00:01%00:00:30\n");
        AppHost.waitFor(() -> text(panel, R.id.status_value).equals("Playing"));
        AppHost.idleFor(8000);
        assertTrue(panel.isShowing());
        // then nothing comes for a whole interval
        AppHost.idleFor(4000);
        assertFalse(panel.isShowing());
        assertEquals(host.app.getString(R.string.status_bar_msg_5), AppHost.footer(player));
        assertEquals("CMD_MOVIE_KILL", cmu.read());
    }

    @Test
    public void theScreenClosesWhenTheClientLeaves() throws Exception {
        open("/m/1.mp4");
        // When the client link closes, the screen finishes itself.
        cmu.close();
        AppHost.waitFor(player::isFinishing);
    }

    @Test
    public void theScreenClosesWhenUsbGoes() throws Exception {
        open("/m/1.mp4");
        // A USB detach finishes the screen at once, without any wait.
        host.usb(false);
        assertTrue(player.isFinishing());
        // the CMU's link goes with the cable: a second close must not fail
        cmu.close();
        AppHost.waitFor(() -> !host.app.isClientConnected());
    }
}
