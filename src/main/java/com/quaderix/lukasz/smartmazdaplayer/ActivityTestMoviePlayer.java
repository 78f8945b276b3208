/*
 * Drives a test movie player on the connected client over the socket bridge. The user picks one of
 * five test patterns in the spinner, which previews it locally, and the progress button sends a
 * start or kill command through CustomSocketApplication. Replies arrive as '%'-separated strings
 * on the handler from getBridgeHandler, which onResume registers with the application; they move
 * the button between idle, indeterminate, success and error states. An eight-second watchdog
 * posted on start turns the button to error and sends a kill unless a reply cancels it first. The
 * activity closes itself whenever USB, USB debugging or the client connection is found missing,
 * and it blocks Back while a run is pending or active.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.CircularProgressButton;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.StringTokenizer;

public class ActivityTestMoviePlayer extends Activity implements Spinner.OnItemSelectedListener {
    /**
     * Indexed by spinner position, as is patterns_id, so both arrays must keep the same order and
     * cover every spinner entry.
     */
    private static final int patterns[] = {R.drawable.testpattern_0,
                                           R.drawable.testpattern_1,
                                           R.drawable.testpattern_2,
                                           R.drawable.testpattern_3,
                                           R.drawable.testpattern_4};
    /**
     * Pattern names sent as the argument of the start command; for example, position 2 sends
     * 'CMD_TESTMOVIEPLAYER_START%checkers-8'.
     */
    private static final String patterns_id[] = {"smpte",
                                                 "snow",
                                                 "checkers-8",
                                                 "circular",
                                                 "ball"};
    private final static String LOGTAG = "Smart MZD Player";
    private static final String LOGPREFIX = "[TestMoviePlayer] ";

    /**
     * Runs the watchdog on the main thread; its pending callbacks are cleared by each
     * RET_TESTMOVIEPLAYER_* reply, by safeCloseActivity and by onDestroy.
     */
    private Handler test_movie_player_handler = new Handler();

    private CircularProgressButton button;
    private Spinner spinner;
    private ImageView image;
    private ImageView footer_image;
    private TextView footer_info;
    /**
     * The application object, taken in onResume; it carries commands out and reports the client
     * connection.
     */
    private CustomSocketApplication bridge;
    private Handler bridgeHandler;
    private InterstitialAd mInterstitialAd;

    /**
     * Read by updateStatusBar; all three must be true for the activity to stay open.
     */
    private boolean isUSBConnected;
    private boolean isUSBDebugEnabled;
    private boolean isClientConnected;

    /**
     * True while a start is pending or the player runs; onKeyDown then shows a toast instead of
     * closing.
     */
    boolean disable_back_button;

    /**
     * Fires 8000 ms after a start click unless a reply removed it first; it puts the UI in the
     * error state and asks the client to kill the player.
     */
    private final Runnable TestMoviePlayerWatchdog = new Runnable() {
        public void run() {
            try{
                if(test_movie_player_handler.hasMessages(0))
                {
                    test_movie_player_handler.removeCallbacksAndMessages(null);
                }
                button.setProgress(CircularProgressButton.ERROR_STATE_PROGRESS);
                disable_back_button = false;
                spinner.setEnabled(true);
                // If the client is already gone, serverSend only logs and returns false, so the
                // kill is not delivered.
                bridge.serverSend("CMD_TESTMOVIEPLAYER_KILL");
                footer_info.setText(getResources().getString(R.string.status_bar_msg_5));
                footer_image.setImageResource(R.drawable.status_expired);
                Log.w(LOGTAG, LOGPREFIX + "watchdog() - watchdog timeout!");
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Takes the 'usb-status' broadcast that ActivityUSBStatus re-sends from the system USB state.
     * Any other status leaves the flag unchanged, but the status bar is still re-checked, and that
     * check may close the activity.
     */
    BroadcastReceiver USBStatusReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String status = intent.getExtras().getString("usb-status");
            if(status!=null) {
                if (status.equals("usb-connected")) {
                    isUSBConnected = true;
                } else if (status.equals("usb-disconnected")) {
                    isUSBConnected = false;
                }
            }
            updateStatusBar();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initialize
        isUSBConnected = false;
        isUSBDebugEnabled = false;
        isClientConnected = false;
        // The ad is shown as soon as it finishes loading; a load failure is only logged.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            public void onAdLoaded() {
                Log.e(LOGTAG, "onAdLoaded");
                mInterstitialAd.show();
            }

            public void onAdFailedToLoad(int errorCode) {
                Log.e(LOGTAG, "onAdFailedToLoad");
            }
        });
        // set view
        setContentView(R.layout.activity_testmovieplayer);
        // banners
        footer_image = findViewById(R.id.footer_image);
        footer_info = findViewById(R.id.footer_info);
        // button
        button = findViewById(R.id.test_button);
        // In this mode the button spins while its progress is INDETERMINATE_STATE_PROGRESS, the
        // waiting state between a click and the remote reply.
        button.setIndeterminateProgressMode(true);
        disable_back_button = false;
        // spinner
        spinner = findViewById(R.id.test_spinner);
        spinner.setOnItemSelectedListener(this);
        spinner.setEnabled(true);
        // image
        image = findViewById(R.id.test_pattern);
        // register receiver
        registerReceiver(USBStatusReceiver, new IntentFilter("usb-status"));
        // on click
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's progress doubles as the activity state. Idle starts a run, success
                // stops it, and error only resets to idle. A click while indeterminate matches no
                // branch and does nothing.
                if (button.getProgress() == CircularProgressButton.IDLE_STATE_PROGRESS) {
                    button.setProgress(CircularProgressButton.INDETERMINATE_STATE_PROGRESS);
                    disable_back_button = true;
                    spinner.setEnabled(false);
                    // The watchdog is armed before sending, so even a send dropped for lack of a
                    // client ends in the error state after eight seconds.
                    test_movie_player_handler.postDelayed(TestMoviePlayerWatchdog, 8000);
                    // Command and argument are joined by '%', the separator the reply handlers
                    // split on.
                    bridge.serverSend("CMD_TESTMOVIEPLAYER_START%" + patterns_id[spinner.getSelectedItemPosition()]);
                } else if (button.getProgress() == CircularProgressButton.SUCCESS_STATE_PROGRESS) {
                    button.setProgress(CircularProgressButton.INDETERMINATE_STATE_PROGRESS);
                    // Back and the spinner are released at once; the button keeps spinning until
                    // RET_TESTMOVIEPLAYER_EXIT sets it idle.
                    disable_back_button = false;
                    spinner.setEnabled(true);
                    bridge.serverSend("CMD_TESTMOVIEPLAYER_KILL");
                } else if (button.getProgress() == CircularProgressButton.ERROR_STATE_PROGRESS) {
                    button.setProgress(CircularProgressButton.IDLE_STATE_PROGRESS);
                    // The check puts the connected text back in place of an error message, or
                    // closes the activity if a link went down meanwhile.
                    updateStatusBar();
                }
            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // position must be below patterns.length, which is five.
        image.setImageResource(patterns[position]);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        image.setImageDrawable(null);
        // Destroyed without safeCloseActivity (rotation, the system): no watchdog, no receiver left.
        test_movie_player_handler.removeCallbacksAndMessages(null);
        try {
            unregisterReceiver(USBStatusReceiver);
        }
        catch(IllegalArgumentException ex)
        {
            // receiver was already unregistered by safeCloseActivity
        }
    }

    /**
     * Builds the handler that CustomSocketApplication forwards every service message to. The first
     * '%'-separated token picks the case and is matched with startsWith; unknown tokens are
     * ignored. Created from onResume, so it runs on the main thread and may touch views.
     */
    Handler getBridgeHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // msg.obj must be non-null; the application always forwards a string.
                String data = msg.obj.toString();
                StringTokenizer st = new StringTokenizer(data, "%");
                if (st.hasMoreTokens() == true) {
                    String token = st.nextToken();
                    if (token.startsWith("RET_STATUS")) {
                        //** CLIENT CONNECTED/DISCONNECTED STATUS **//
                        if(st.hasMoreTokens()) {
                            token = st.nextToken();
                            if (token.equals("CLIENT_CONNECTED")) {
                                isClientConnected = true;
                                updateStatusBar();
                            }
                            else if(token.equals("CLIENT_DISCONNECTED")) {
                                isClientConnected = false;
                                updateStatusBar();
                            }
                        }
                    }
                    else if (token.startsWith("RET_TESTMOVIEPLAYER_STARTED")) {
                        //** TEST MOVIE PLAYER STARTED **//
                        if(test_movie_player_handler.hasMessages(0))
                        {
                            test_movie_player_handler.removeCallbacksAndMessages(null);
                        }
                        // Success means the next click sends a kill; Back stays blocked while the
                        // player runs.
                        button.setProgress(CircularProgressButton.SUCCESS_STATE_PROGRESS);
                        disable_back_button = true;
                        spinner.setEnabled(false);
                    }
                    else if (token.startsWith("RET_TESTMOVIEPLAYER_EXIT")) {
                        //** TEST MOVIE PLAYER EXIT **//
                        if(test_movie_player_handler.hasMessages(0))
                        {
                            test_movie_player_handler.removeCallbacksAndMessages(null);
                        }
                        // EXIT completes either a kill click or a player that quit by itself, and
                        // returns to the idle state in both cases.
                        button.setProgress(CircularProgressButton.IDLE_STATE_PROGRESS);
                        disable_back_button = false;
                        spinner.setEnabled(true);
                    }
                    else if (token.startsWith("RET_TESTMOVIEPLAYER_ERROR")) {
                        //** TEST MOVIE PLAYER ERROR **//
                        if(test_movie_player_handler.hasMessages(0))
                        {
                            test_movie_player_handler.removeCallbacksAndMessages(null);
                        }
                        // The player is told to stop even after an error. The footer then shows
                        // the text after the '%', for example 'RET_TESTMOVIEPLAYER_ERROR%no file'
                        // shows 'no file', or a stock message when none came.
                        bridge.serverSend("CMD_TESTMOVIEPLAYER_KILL");
                        footer_image.setImageResource(R.drawable.status_expired);
                        if(st.hasMoreTokens()) {
                            footer_info.setText(st.nextToken());
                        }
                        else
                        {
                            footer_info.setText(getResources().getString(R.string.status_bar_msg_6));
                        }
                        button.setProgress(CircularProgressButton.ERROR_STATE_PROGRESS);
                        disable_back_button = false;
                        spinner.setEnabled(true);
                        Log.w(LOGTAG, LOGPREFIX + "getBridgeHandler() - internal Test Movie Player error!");
                    }
                }
            }
        };
    }

    /**
     * Re-registers this activity's handler each time it comes to the foreground, so replies reach
     * whichever activity resumed last. It then refreshes all three flags from the system and the
     * application before checking them.
     */
    @Override
    public void onResume() {
        if (bridge == null) {
            bridge = (CustomSocketApplication) getApplicationContext();
        }
        if (bridgeHandler == null) {
            bridgeHandler = getBridgeHandler();
        }
        bridge.setActivityHandler(bridgeHandler);
        // isServiceRunning stays false until the bind completes, so a quick second resume calls
        // serviceStart again; that call only logs, because isServiceBound is already true.
        if(bridge.isServiceRunning()==false) {
            bridge.serviceStart();
        }
        isUSBConnected = isUSBConnected(getBaseContext());
        isUSBDebugEnabled = isUSBDebugEnabled(getBaseContext());
        isClientConnected = bridge.isClientConnected();
        // The activity stays open only if USB, USB debugging and a client connection are all
        // present at this point.
        updateStatusBar();
        super.onResume();
    }

    /**
     * Registering a null receiver returns the last sticky USB_STATE intent without listening; with
     * no such intent the answer is false.
     */
    private static boolean isUSBConnected(Context context) {
        Intent intent = context.registerReceiver(null, new IntentFilter("android.hardware.usb.action.USB_STATE"));
        if(intent != null) {
            return intent.getExtras().getBoolean("connected");
        }
        else {
            return false;
        }
    }

    private static boolean isUSBDebugEnabled(Context context) {
        // A missing setting falls back to 0, which counts as debugging off.
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED, 0) == 1;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Auto-repeated Back presses are ignored, and the method returns true for every key, so no
        // key reaches the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            if(disable_back_button==true) {
                Toast toast = Toast.makeText(this, Html.fromHtml("<font color='#eeecec' ><b>" + getResources().getString(R.string.test_movie_player_msg_4) + "</b></font>"), Toast.LENGTH_LONG);
                toast.show();
            }
            else {
                safeCloseActivity();
            }
        }
        return true;
    }

    /**
     * Closes the activity unless USB, USB debugging and the client connection are all up. When
     * they are, the footer is switched to the connected message and icon only if the text differs,
     * so an error text is replaced on the next check.
     */
    private void updateStatusBar() {
        if(isUSBConnected == true)
        {
            if(isUSBDebugEnabled==true)
            {
                if(isClientConnected==true) {
                    if(footer_info.getText().toString().equals(getResources().getString(R.string.status_bar_msg_4)) == false) {
                        footer_info.setText(getResources().getString(R.string.status_bar_msg_4));
                        footer_image.setImageResource(R.drawable.status_connected);
                    }
                }
                else
                {
                    safeCloseActivity();
                }
            }
            else
            {
                safeCloseActivity();
            }
        }
        else
        {
            safeCloseActivity();
        }
    }

    /**
     * Can be reached several times before onDestroy, from updateStatusBar and onKeyDown, so it
     * must tolerate a receiver that is already gone.
     */
    private void safeCloseActivity() {
        if(test_movie_player_handler.hasMessages(0))
        {
            test_movie_player_handler.removeCallbacksAndMessages(null);
        }
        try {
            unregisterReceiver(USBStatusReceiver);
        }
        catch(IllegalArgumentException ex)
        {
            // receiver was already unregistered by an earlier close
        }
        finish();
    }
}
