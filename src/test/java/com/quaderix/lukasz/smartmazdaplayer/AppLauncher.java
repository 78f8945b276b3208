/*
 * main runs the single test through JUnitCore, printing each failure's trace and exiting with 1 on
 * failure or 0 otherwise.
 */
package com.quaderix.lukasz.smartmazdaplayer;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric from the manifest's launcher intent, runs it through the splash
 * and prints the screen that opens next.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppLauncher.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost().wireService();
        Activity splash = host.launch();
        System.out.println("Started: " + splash.getClass().getSimpleName());
        // Advances the looper's clock by 4 s so the splash can start its next screen.
        AppHost.idleFor(4000);
        Activity next = AppHost.next(splash);
        String screen = next.getClass().getSimpleName();
        // The footer text is added only when the main menu opened.
        if (next instanceof ActivityMainMenu) {
            screen += " - footer: " + AppHost.footer(next);
        }
        System.out.println("Next screen: " + screen);
        // Closes the CMU and unbinds so the server's port is free for the next run.
        host.stopService();
    }
}
