/*
 * Shows the preference screen from R.xml.settings and offers static getters and setters over the
 * app's default SharedPreferences, so other classes read and write these values without an
 * instance. Each getter supplies its own default when the key has never been stored. Each setter
 * writes through apply, which updates the in-memory values at once and saves them to disk in the
 * background.
 */
package com.quaderix.lukasz.smartmazdaplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

//##################################################################################
public class ActivitySettings extends PreferenceActivity {

    //##############################################################################
    // private constants
    //==============================================================================
    private static final String PREF_WELCOME_DIALOG_2 = "PREF_WELCOME_DIALOG_2";
    private static final String PREF_MOVIE_PLAYER_ORDER_2 = "PREF_MOVIE_PLAYER_ORDER_2";
    private static final String PREF_LANGUAGE_TAG_2 = "PREF_LANGUAGE_TAG_2";
    private static final String PREF_SCREEN_MIRRORING_DEBUG_2 = "PREF_SCREEN_MIRRORING_DEBUG_2";
    /**
     * The stored key string ends in "_2" even though the constant name does not; the string is
     * what is saved, so changing it would orphan values already stored.
     */
    private static final String PREF_SCREEN_MIRRORING_HARDWARE = "PREF_SCREEN_MIRRORING_HARDWARE_2";
    private static final String PREF_SCREEN_MIRRORING_CODEC_CONFIG = "PREF_SCREEN_MIRRORING_CODEC_CONFIG_2";
    private static final String PREF_SCREEN_MIRRORING_SHOW_KEYFRAME = "PREF_SCREEN_MIRRORING_SHOW_KEYFRAME_2";

    //==============================================================================
    // private constants
    //##############################################################################

    //##############################################################################
    // activity lifecycle
    //==============================================================================
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
    //==============================================================================
    // activity lifecycle
    //##############################################################################

    //##############################################################################
    // custom methods
    //##############################################################################
    // first run - welcome screen
    public static Boolean pref_is_firstlaunch(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, so a fresh install counts as a first launch until
        // pref_set_firstlaunch(context, false) is stored; the splash screen uses this to pick the
        // welcome screen.
        return ( preferences.getBoolean(PREF_WELCOME_DIALOG_2, true) );
    }

    public static void pref_set_firstlaunch(Context context, Boolean val)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor		= sharedPreferences.edit();
        editor.putBoolean(PREF_WELCOME_DIALOG_2, val);
        // putBoolean takes a primitive, so a null val fails with NullPointerException on unboxing
        // before anything is written.
        editor.apply();
    }

    // language
    public static String pref_get_language(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // When no tag has been saved, callers receive an empty string.
        return ( sharedPreferences.getString(PREF_LANGUAGE_TAG_2, "") );
    }

    // movie player order
    public static Boolean pref_alpha_order(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Unset means false.
        return ( preferences.getBoolean(PREF_MOVIE_PLAYER_ORDER_2, false) );
    }

    // screen mirroring value
    public static Boolean pref_screen_mirroring_debug(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return ( preferences.getBoolean(PREF_SCREEN_MIRRORING_DEBUG_2, false) );
    }

    public static Boolean pref_get_screen_mirroring_hardware(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Unlike the codec-config flag, this flag and the keyframe flag default to true when
        // unset.
        return ( preferences.getBoolean(PREF_SCREEN_MIRRORING_HARDWARE, true) );
    }

    public static Boolean pref_get_screen_mirroring_codec_config(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return ( preferences.getBoolean(PREF_SCREEN_MIRRORING_CODEC_CONFIG, false) );
    }

    public static Boolean pref_get_show_keyframe_value(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return ( preferences.getBoolean(PREF_SCREEN_MIRRORING_SHOW_KEYFRAME, true) );
    }

    /**
     * These three setters mirror the getters above on the same keys, so a value written here is
     * what the matching getter returns afterwards.
     */
    public static void pref_set_screen_mirroring_hardware(Context context, Boolean val)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor		= sharedPreferences.edit();
        editor.putBoolean(PREF_SCREEN_MIRRORING_HARDWARE, val);
        editor.apply();
    }

    public static void pref_set_screen_mirroring_codec_config(Context context, Boolean val)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor		= sharedPreferences.edit();
        editor.putBoolean(PREF_SCREEN_MIRRORING_CODEC_CONFIG, val);
        editor.apply();
    }

    public static void pref_set_show_keyframe_value(Context context, Boolean val)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor		= sharedPreferences.edit();
        editor.putBoolean(PREF_SCREEN_MIRRORING_SHOW_KEYFRAME, val);
        editor.apply();
    }

}
//##################################################################################
