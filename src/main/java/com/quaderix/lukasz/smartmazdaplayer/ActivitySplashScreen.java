/*
 * Splash screen that plays a particle animation, waits SplashDelay milliseconds once it ends, then
 * opens the welcome screen on first launch or the main menu otherwise, and finishes itself. It
 * also initializes the mobile ads SDK once for the app. Every key press is swallowed, and
 * destroying the activity cancels the pending switch.
 */
package com.quaderix.lukasz.smartmazdaplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.Window;

import com.google.android.gms.ads.MobileAds;

import me.wangyuwei.particleview.ParticleView;

//##################################################################################
public class ActivitySplashScreen extends Activity {

    //##############################################################################
    // private constants
    //==============================================================================
    private int SplashDelay = 1500;
    /**
     * Created on the main thread, so the delayed runnable runs on the UI thread where starting an
     * activity is allowed.
     */
    private final Handler SplashHandler = new Handler();
    //==============================================================================
    // private constants
    //##############################################################################

    //##############################################################################
    // activity lifecycle
    //==============================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, otherwise Android throws an
        // AndroidRuntimeException.
        requestWindowFeature (Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splashscreen);

        // ADS initialization
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        // Set particle view
        ParticleView SplashParticleView = findViewById(R.id.particle_view);

        SplashParticleView.startAnim();
        SplashParticleView.setOnParticleAnimListener(new ParticleView.ParticleAnimListener() {

            @Override
            public void onAnimationEnd() {

                // The delay counts from the end of the animation, so the splash lasts the
                // animation time plus 1500 ms.
                SplashHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Choose main or welcome screen
                        Intent mainIntent;
                        // The first-launch flag defaults to true, so a fresh install goes to
                        // ActivityWelcome.
                        if (ActivitySettings.pref_is_firstlaunch(getBaseContext())) {
                            mainIntent = new Intent (ActivitySplashScreen.this, ActivityWelcome.class);
                        } else {
                            mainIntent = new Intent (ActivitySplashScreen.this, ActivityMainMenu.class);
                        }
                        ActivitySplashScreen.this.startActivity(mainIntent);
                        // Finishing removes the splash from the back stack, so Back from the next
                        // screen does not return here.
                        ActivitySplashScreen.this.finish();
                    }
                }, SplashDelay);

            }
        });
    }

    // ignore all key presses
    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event)
    {
        // Returning true consumes every key, Back included, so the splash cannot be dismissed
        // before it moves on.
        return true;
    }

    @Override
    protected void onDestroy()
    {
        // a splash destroyed during its delay (rotation, closing) opens nothing
        SplashHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    //==============================================================================
    // activity lifecycle
    //##############################################################################

}
//##################################################################################
