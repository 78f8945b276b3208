/*
 * Drives the trouble-code screen behind tile 6 with the socket CMU. The first button sends start
 * or stop, and the second sends read. Replies set each button's progress: 100 for done, 0 for
 * idle, -1 for error. The read button is enabled only during a started session.
 * RET_DTC_READ_STATUS lines replace the list's rows.
 */
package com.quaderix.lukasz.smartmazdaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.ListView;

import com.dd.CircularProgressButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DtcStatusTest {
    private final AppHost host = new AppHost().wireService();
    private ActivityDTCStatus screen;
    private CircularProgressButton start;
    private CircularProgressButton read;

    @After
    public void stopService() throws Exception {
        host.stopService();
    }

    /**
     * openTile answers the revision request with 11.0, which raises no dialog. The read button
     * stays disabled until a session starts.
     */
    private void open() throws Exception {
        screen = (ActivityDTCStatus) host.openTile(6);
        start = screen.findViewById(R.id.dtc_button_1);
        read = screen.findViewById(R.id.dtc_button_2);
        assertFalse(read.isEnabled());
    }

    /**
     * The read blocks for up to the socket's 5 s timeout if the click sent nothing.
     */
    private void press(CircularProgressButton button, String command) throws Exception {
        button.performClick();
        assertEquals(command, host.cmu.read());
    }

    /**
     * Each reply needs the newline, because the app hands on only whole lines.
     */
    private void reply(String line, CircularProgressButton button, int progress) throws Exception {
        host.cmu.send(line + "\n");
        AppHost.waitFor(() -> button.getProgress() == progress);
    }

    /**
     * Rows are CustomFilesAdapter items: the code is in the filename, and the text inside the
     * parentheses is in the path.
     */
    private CustomFilesAdapter row(int position) {
        return (CustomFilesAdapter) ((ListView) screen.findViewById(R.id.dtc_list)).getItemAtPosition(position);
    }

    private int rows() {
        return ((ListView) screen.findViewById(R.id.dtc_list)).getCount();
    }

    @Test
    public void sessionReadsTheCodes() throws Exception {
        open();
        press(start, "CMD_DTC_START");
        reply("RET_DTC_START_OK", start, 100);
        assertTrue(read.isEnabled());
        // Back during a started session shows a toast and keeps the screen open.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(host.app.getString(R.string.mainmenu_gen_2), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        press(read, "CMD_DTC_READ");
        // Entries are split at ';'. Each "CODE (Text) " gives a code and a text without
        // parentheses or spaces.
        host.cmu.send("RET_DTC_READ_STATUS%P0300 (Misfire) ;P0420 (Catalyst) \n");
        AppHost.waitFor(() -> rows() == 2);
        assertEquals("P0300", row(0).get_filename());
        assertEquals("Misfire", row(0).get_path());
        assertEquals("P0420", row(1).get_filename());
        assertEquals("Catalyst", row(1).get_path());
        // A read reply returns the read button to idle (0), not to done.
        reply("RET_DTC_READ_OK", read, 0);

        // Once a session has started, the same button sends the stop command.
        press(start, "CMD_DTC_STOP");
        reply("RET_DTC_STOP_OK", start, 0);
        assertFalse(read.isEnabled());
    }

    @Test
    public void noCodesAndEntriesWithoutDescription() throws Exception {
        open();
        host.cmu.send("RET_DTC_READ_STATUS%No Active DTC\n");
        AppHost.waitFor(() -> rows() == 1);
        // "No Active DTC" gives a single row with this title.
        assertEquals("Diagnostic Trouble Codes", row(0).get_filename());

        // "P01" has no parenthesised text and yields no row. The new status replaces the earlier
        // row rather than adding to it.
        host.cmu.send("RET_DTC_READ_STATUS%P01;P0100 (Mass air flow) \n");
        AppHost.waitFor(() -> "P0100".equals(row(0).get_filename()));
        assertEquals(1, rows());
        assertEquals("Mass air flow", row(0).get_path());
    }

    @Test
    public void errorsShowTheirTextAndSetTheErrorState() throws Exception {
        open();
        press(start, "CMD_DTC_START");
        // The text after '%' goes to the footer, and progress -1 marks the error.
        reply("RET_DTC_START_ERROR%ECU busy", start, -1);
        assertEquals("ECU busy", AppHost.footer(screen));
        assertFalse(read.isEnabled());

        // a press after an error makes the button idle again and restores the footer
        start.performClick();
        assertEquals(0, start.getProgress());
        assertEquals(host.app.getString(R.string.status_bar_msg_4), AppHost.footer(screen));

        press(start, "CMD_DTC_START");
        reply("RET_DTC_START_OK", start, 100);
        press(read, "CMD_DTC_READ");
        reply("RET_DTC_READ_ERROR%No answer", read, -1);
        assertEquals("No answer", AppHost.footer(screen));

        press(start, "CMD_DTC_STOP");
        reply("RET_DTC_STOP_ERROR%Still running", start, -1);
        assertEquals("Still running", AppHost.footer(screen));
        // A failed stop still leaves the read button disabled.
        assertFalse(read.isEnabled());
    }
}
