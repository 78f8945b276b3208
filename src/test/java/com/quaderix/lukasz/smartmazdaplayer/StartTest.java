/*
 * Checks the launch path: the splash screen leads to the welcome screen while the first-launch
 * flag is set, and otherwise straight to the main menu. The welcome button clears the flag, so the
 * welcome screen appears only once.
 */
package com.quaderix.lukasz.smartmazdaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final AppHost host = new AppHost().wireService();

    @After
    public void stopService() throws Exception {
        host.stopService();
    }

    @Test
    public void firstStartShowsWelcomeThenMainMenu() {
        Activity splash = host.launch();
        assertTrue(splash instanceof ActivitySplashScreen);
        // every key is swallowed, Back included
        assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(splash.isFinishing());

        // the next screen comes 1.5 s after the animation's end, not before
        AppHost.idleFor(1000);
        assertNull(org.robolectric.Shadows.shadowOf(splash).peekNextStartedActivity());
        AppHost.idleFor(3000);
        Activity welcome = AppHost.next(splash);
        assertTrue(welcome instanceof ActivityWelcome);
        assertTrue(splash.isFinishing());

        // The button clears the first-launch flag, then opens the main menu and closes the welcome
        // screen.
        welcome.findViewById(R.id.welcome_button).performClick();
        assertFalse(ActivitySettings.pref_is_firstlaunch(host.app));
        assertTrue(AppHost.next(welcome) instanceof ActivityMainMenu);
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void laterStartGoesStraightToMainMenu() {
        // Clearing the flag before launch skips the welcome screen.
        ActivitySettings.pref_set_firstlaunch(host.app, false);
        Activity splash = host.launch();
        AppHost.idleFor(4000);
        Activity menu = AppHost.next(splash);
        assertTrue(menu instanceof ActivityMainMenu);
        // The menu reached this way shows status_bar_msg_3 in its footer.
        assertEquals(host.app.getString(R.string.status_bar_msg_3), AppHost.footer(menu));
    }
}
