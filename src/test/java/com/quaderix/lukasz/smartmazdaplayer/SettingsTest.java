/*
 * Opens Settings from main menu row 8 and changes the movie-order checkbox and the language list.
 * It then checks that the ActivitySettings helpers read the stored values back. It also checks
 * that the language changes the locale only when the application's onCreate runs again.
 */
package com.quaderix.lukasz.smartmazdaplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final AppHost host = new AppHost().wireService();
    private final Locale phoneLocale = Locale.getDefault();

    @After
    public void stopService() throws Exception {
        Locale.setDefault(phoneLocale);
        host.stopService();
    }

    @Test
    public void settingsStoreMovieOrderAndLanguageForTheNextStart() {
        ActivityMainMenu menu = host.mainMenu();
        ((ListView) menu.findViewById(R.id.mainmenu_listview)).performItemClick(null, 8, 8);
        // Returns the activity that the menu click started.
        ActivitySettings settings = (ActivitySettings) AppHost.next(menu);

        CheckBoxPreference order = (CheckBoxPreference) settings.findPreference("PREF_MOVIE_PLAYER_ORDER_2");
        assertFalse(order.isChecked());
        // The change is stored at once, since pref_alpha_order reads true right after it.
        order.setChecked(true);
        assertTrue(ActivitySettings.pref_alpha_order(host.app));

        ListPreference language = (ListPreference) settings.findPreference("PREF_LANGUAGE_TAG_2");
        // Two values are offered, and the stored default is the first one.
        assertArrayEquals(new CharSequence[] {"", "en"}, language.getEntryValues());
        assertEquals("", ActivitySettings.pref_get_language(host.app));
        language.setValue("en");

        // applied when the application is created again
        assertEquals(phoneLocale, Locale.getDefault());
        // Running onCreate again applies the stored tag to both the default Locale and the
        // resources' configuration.
        host.app.onCreate();
        assertEquals(new Locale("en"), Locale.getDefault());
        assertEquals(new Locale("en"), host.app.getResources().getConfiguration().locale);
    }
}
