/*
 * Screen from which the user asks the connected client, through the application-wide bridge, to
 * take a screenshot. A click on the progress button sends CMD_SCREENSHOT_START and arms a
 * 10-second watchdog. Replies come back as '%'-separated strings to the handler built by
 * getBridgeHandler, which cancels the watchdog and puts the button back to idle on success or into
 * error on failure. USB connection, USB debugging and client connection are tracked in three
 * flags, refreshed in onResume, by the "usb-status" broadcast and by RET_STATUS replies;
 * updateStatusBar closes the activity as soon as any of them is false. While a request is pending,
 * disable_back_button makes Back show a notice instead of closing.
 */
package com.quaderix.lukasz.smartmazdaplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.CircularProgressButton;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.StringTokenizer;

//##################################################################################
public class ActivityScreenShot extends Activity {

    //---------------------------------
    private static final String LOGTAG = "Smart MZD Player";
    //==================================================================================

    // bridge and connection state
    //==================================================================================
    private CustomSocketApplication bridge;
    /**
     * bridgeHandler is created lazily in onResume; screenshot_handler only carries the pending
     * ScreenShotWatchdog runnable.
     */
    private Handler bridgeHandler, screenshot_handler = new Handler();
    /**
     * The activity stays open only while all three flags are true, as checked in updateStatusBar.
     */
    private boolean isClientConnected, isUSBConnected, isUSBDebugEnabled;
    // UI
    private ImageView footer_image;
    private TextView footer_info;
    private CircularProgressButton button;
    /**
     * Set while a screenshot request is pending, from the click until a reply or the watchdog
     * fires, so Back cannot close the screen mid-request.
     */
    boolean disable_back_button;
    private InterstitialAd mInterstitialAd;

    //##############################################################################
    // activity lifecycle
    //==============================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // initial setup
        //--------------------------------------------------------------------------
        isUSBConnected 			= false;
        isUSBDebugEnabled 		= false;
        isClientConnected 		= false;

        // ADS initialization
        mInterstitialAd = new InterstitialAd (this);
        // The ad starts loading at once, and the listener below shows it as soon as it has loaded,
        // so the interstitial can appear at any point while this screen is open.
        mInterstitialAd.setAdUnitId( "ca-app-pub-0000000000000000/0000000000" );
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {

            // show ad once loaded
            @Override
            public void onAdLoaded() {
                Log.e(LOGTAG, "onAdLoaded");
                mInterstitialAd.show();
            }

            // load error
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.e(LOGTAG, "onAdFailedToLoad");
            }
        });

        // UI
        //--------------------------------------------------------------------------
        setContentView( R.layout.activity_screenshot );
        footer_image 	= findViewById( R.id.footer_image	);
        footer_info 	= findViewById( R.id.footer_info	);
        button = findViewById( R.id.screenshot_button );
        // Lets INDETERMINATE_STATE_PROGRESS draw a spinning ring instead of a fixed percentage.
        button.setIndeterminateProgressMode(true);
        disable_back_button = false;

        // USB status receiver
        registerReceiver(USBStatusReceiver, new IntentFilter ("usb-status"));

        // button click
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The button's progress value acts as the request state: a click in idle starts a
                // request, a click in error resets to idle, and clicks while the spinner runs do
                // nothing.
                if (button.getProgress() == CircularProgressButton.IDLE_STATE_PROGRESS) {

                    button.setProgress(CircularProgressButton.INDETERMINATE_STATE_PROGRESS);
                    disable_back_button = true;
                    // The watchdog is armed before the command is sent; if no RET_SCREENSHOT_*
                    // reply cancels it within 10000 ms, it switches the button to error.
                    screenshot_handler.postDelayed( ScreenShotWatchdog, 10000);
                    bridge.serverSend("CMD_SCREENSHOT_START");

                } else if (button.getProgress() == CircularProgressButton.ERROR_STATE_PROGRESS) {

                    button.setProgress(CircularProgressButton.IDLE_STATE_PROGRESS);
                    disable_back_button = false;

                    // After an error the footer holds the error text, which differs from
                    // status_bar_msg_4, so this call restores the ready text and icon, or closes
                    // the screen if a connection dropped.
                    updateStatusBar();
                }
            }
        });

    }

    // return handler
    Handler getBridgeHandler ()
    {
        // A new Handler is bound to the looper of the calling thread; onResume calls this on the
        // main thread, so UI updates in handleMessage are allowed.
        return new Handler () {
            // receive messages from bridges
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);

                // Example: "RET_STATUS%CLIENT_CONNECTED" splits into "RET_STATUS" and
                // "CLIENT_CONNECTED". The first token is matched by prefix, and
                // "RET_SCREENSHOT_STATUS" does not start with "RET_STATUS", so the branches do not
                // overlap.
                String str = msg.obj.toString();
                String token;

                final StringTokenizer stringTokenizer = new StringTokenizer(str, "%");
                if (stringTokenizer.hasMoreTokens()) {
                    token = stringTokenizer.nextToken();
                    if (token.startsWith ("RET_STATUS") ) {

                        if (stringTokenizer.hasMoreTokens()) {
                            token = stringTokenizer.nextToken();
                            if (token.equals ("CLIENT_CONNECTED")) {
                                isClientConnected = true;
                                updateStatusBar();
                            }
                            else if (token.equals ("CLIENT_DISCONNECTED")) {
                                // updateStatusBar then finds the client flag false and closes the
                                // activity.
                                isClientConnected = false;
                                updateStatusBar();
                            }
                        }
                    } else if (token.startsWith ("RET_SCREENSHOT_STATUS") ) {

                        // A posted Runnable is queued as a message with what 0, so this check
                        // finds the pending watchdog before it is cancelled.
                        if ( screenshot_handler.hasMessages( 0 ) ) {
                            screenshot_handler.removeCallbacksAndMessages( null );
                        }
                        button.setProgress(CircularProgressButton.IDLE_STATE_PROGRESS);
                        disable_back_button = false;

                        // The second token is the status text from the client, shown in bold
                        // light-grey in a long toast.
                        Spanned sp_text = Html.fromHtml("<font color='#eeecec' ><b>" + stringTokenizer.nextToken() + "</b></font>");
                        Toast toast = Toast.makeText(ActivityScreenShot.this, sp_text, Toast.LENGTH_LONG);
                        toast.show();

                    } else if (token.startsWith ("RET_SCREENSHOT_ERROR") ) {

                        if ( screenshot_handler.hasMessages( 0 ) ) {
                            screenshot_handler.removeCallbacksAndMessages( null );
                        }

                        // The error text goes to the footer and stays there. The button enters the
                        // error state, so the next click resets it through the
                        // ERROR_STATE_PROGRESS branch.
                        footer_image.setImageResource(R.drawable.status_expired);
                        footer_info.setText( stringTokenizer.nextToken() );

                        button.setProgress(CircularProgressButton.ERROR_STATE_PROGRESS);
                        disable_back_button = false;
                    }
                }
            }
        };
    }

    // on activity resume
    @Override
    public void onResume()
    {
        if (null == bridge) {
            // The application object is cast, so the app's Application class must be
            // CustomSocketApplication.
            bridge = (CustomSocketApplication) getApplicationContext();
        }

        if (null == bridgeHandler) {
            bridgeHandler = getBridgeHandler ();
        }
        // The handler is registered again on every resume so bridge replies are delivered to this
        // activity while it is in front.
        bridge.setActivityHandler (bridgeHandler);
        if (! bridge.isServiceRunning ()) {
            bridge.serviceStart ();
        }

        // The flags are read again from the system and the bridge, since they may have changed
        // while the activity was paused.
        isUSBConnected = isUSBConnected (getBaseContext());
        isUSBDebugEnabled = isUSBDebugEnabled (getBaseContext());
        isClientConnected = bridge.isClientConnected();

        updateStatusBar();

        super.onResume();
    }

    // USB status receiver
    BroadcastReceiver USBStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Statuses other than the two known ones leave the flag as it is, but the footer is
            // still re-evaluated.
            String status = intent.getExtras().getString("usb-status");
            if (status!= null) {
                if (status.equals("usb-connected")) {
                    isUSBConnected = true;
                }
                else if (status.equals("usb-disconnected")) {
                    isUSBConnected = false;
                }
            }
            updateStatusBar();
        }
    };

    // is USB connected?
    private static boolean isUSBConnected(Context context) {
        // Registering a null receiver returns the last sticky USB_STATE intent without
        // subscribing; no sticky intent is treated as not connected.
        Intent intent = context.registerReceiver(null, new IntentFilter("android.hardware.usb.action.USB_STATE"));
        if (intent != null)
            return intent.getExtras().getBoolean("connected");
        else
            return false;
    }

    // is USB debug enabled?
    private static boolean isUSBDebugEnabled(Context context) {
        // ADB_ENABLED reads 1 when USB debugging is on; an unset value defaults to 0, meaning off.
        return ( Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED, 0) == 1 );
    }

    // on back pressed
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first Back event counts, not auto-repeats. Every key event is consumed by the
        // return true below.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            if (disable_back_button) {

                Spanned sp_text = Html.fromHtml("<font color='#eeecec' ><b>" + getResources().getString(R.string.mainmenu_gen_2) + "</b></font>");
                Toast toast = Toast.makeText(this, sp_text, Toast.LENGTH_LONG);
                toast.show();

            } else {
                safeCloseActivity();
            }
        }
        return true;
    }
    //==============================================================================
    // activity lifecycle
    //##############################################################################

    //##############################################################################
    // custom methods
    //==============================================================================
    // update status bar
    private void updateStatusBar() {

        // Only the case where all three flags are true keeps the screen open; the text comparison
        // skips resetting the footer when it already shows the ready message.
        if (isUSBConnected) {
            if (isUSBDebugEnabled) {
                if (isClientConnected) {
                    // switch status info to ready
                    if ( ! footer_info.getText().toString().equals(getResources().getString(R.string.status_bar_msg_4) ) ) {
                        footer_info.setText( getResources().getString(R.string.status_bar_msg_4) );
                        footer_image.setImageResource(R.drawable.status_connected);
                    }
                } else {
                    // client disconnected and USB is connected with debugging enabled
                    safeCloseActivity();
                }
            } else {
                // USB debugging not enabled, close activity
                safeCloseActivity();
            }
        } else {
            // USB disconnected, close activity
            safeCloseActivity();
        }
    }

    // destroyed without safeCloseActivity (rotation, the system): no watchdog, no receiver left
    @Override
    protected void onDestroy() {
        screenshot_handler.removeCallbacksAndMessages( null );
        // In this class finish() is only called from safeCloseActivity, which already unregistered
        // the receiver, so unregistering is done here only when the activity is destroyed without
        // finishing.
        if (!isFinishing()) {
            unregisterReceiver(USBStatusReceiver);
        }
        super.onDestroy();
    }

    // safeCloseActivity
    private void safeCloseActivity() {

        // already closing, receiver is unregistered
        if (isFinishing()) {
            // Returning early avoids a second unregisterReceiver, which would throw
            // IllegalArgumentException when updateStatusBar triggers a close more than once.
            return;
        }

        // remove pending watchdog
        if ( screenshot_handler.hasMessages( 0 ) ) {
            screenshot_handler.removeCallbacksAndMessages( null );
        }

        // unregister receiver
        unregisterReceiver(USBStatusReceiver);

        // close activity
        finish();
    }

    // runnable for ScreenShotWatchdog
    private final Runnable ScreenShotWatchdog = new Runnable() {
        @Override
        public void run() {
            try {

                // When the watchdog fires, the reply is treated as lost: the button goes to error
                // and the footer shows the timeout text status_bar_msg_5.
                if ( screenshot_handler.hasMessages( 0 ) ) {
                    screenshot_handler.removeCallbacksAndMessages( null );
                }

                button.setProgress(CircularProgressButton.ERROR_STATE_PROGRESS);
                disable_back_button = false;

                footer_info.setText( getResources().getString(R.string.status_bar_msg_5) );
                footer_image.setImageResource(R.drawable.status_expired);

            } catch (Exception e) { e.printStackTrace(); }
        }
    };
    //==============================================================================
    // custom methods
    //##############################################################################

}
//##################################################################################
