package com.quaderix.lukasz.smartmazdaplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

//##################################################################################
public class ActivityWelcome extends Activity {

    //##############################################################################
    // activity lifecycle
    //==============================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tells a new user what the app needs: the USB cable, USB debugging and the CMU app.
        setContentView(R.layout.activity_welcome);

        Button WelcomeButton = findViewById(R.id.welcome_button);
        WelcomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Later starts go from the splash straight to the main menu.
                ActivitySettings.pref_set_firstlaunch(getBaseContext(), false);
                startActivity(new Intent(ActivityWelcome.this, ActivityMainMenu.class));
                finish();
            }
        });
    }
    //==============================================================================
    // activity lifecycle
    //##############################################################################

}
//##################################################################################
