/*
 * Drives a diagnostic trouble code session through the socket bridge held by the application
 * object. Pressing start sends a start command, a confirmed start enables the read button, and
 * read replies arrive as '%'-separated messages that refill the code list. Replies reach this
 * screen through a Handler installed on the bridge in onResume, and each button's progress state
 * serves as the session state. The USB, USB debugging and client connection flags are re-checked
 * on each status update, and the activity closes when any of them is false. An interstitial ad is
 * requested at creation and shown as soon as it loads.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.CircularProgressButton;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class ActivityDTCStatus extends Activity {

    private ImageView footer_image;
    private TextView footer_info;

    private static final String LOGTAG = "Smart MZD Player";

    private CircularProgressButton button_start;
    private CircularProgressButton button_read;

    /**
     * True while a start or stop command is awaiting its reply or a session is running. onKeyDown
     * checks it and shows a toast instead of closing.
     */
    boolean disable_back_button;

    private Handler bridgeHandler;
    /**
     * Assigned from the application context in onResume, which runs before any button click can
     * arrive.
     */
    private CustomSocketApplication bridge;

    private ListView dtc_list;
    /**
     * Backing list shared with dtcadapter. Every change to it is followed by notifyDataSetChanged
     * so the list view stays in step.
     */
    private ArrayList<CustomFilesAdapter> dtcCodes = new ArrayList<CustomFilesAdapter>();
    private CustomFilesAdapterArray dtcadapter;

    private InterstitialAd mInterstitialAd;
    private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";

    /**
     * updateStatusBar combines these three flags, and the activity stays open only while all are
     * true.
     */
    private boolean isUSBConnected;
    private boolean isUSBDebugEnabled;
    private boolean isClientConnected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isUSBConnected = false;
        isUSBDebugEnabled = false;
        isClientConnected = false;
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(AD_UNIT_ID);
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        // The listener shows the ad the moment it loads, so it can appear over the screen at any
        // point after creation.
        mInterstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                Log.e(LOGTAG, "onAdLoaded");
                mInterstitialAd.show();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.e(LOGTAG, "onAdFailedToLoad");
            }
        });
        setContentView(R.layout.activity_dtcstatus);

        footer_image = findViewById(R.id.footer_image);
        footer_info = findViewById(R.id.footer_info);

        button_start = findViewById(R.id.dtc_button_1);
        button_read = findViewById(R.id.dtc_button_2);
        button_start.setIndeterminateProgressMode(true);
        button_read.setIndeterminateProgressMode(true);

        button_start.setEnabled(true);
        // Read stays disabled until the handler receives RET_DTC_START_OK.
        button_read.setEnabled(false);
        disable_back_button = false;

        dtc_list = findViewById(R.id.dtc_list);
        dtcadapter = new CustomFilesAdapterArray(ActivityDTCStatus.this, dtcCodes);
        dtc_list.setAdapter(dtcadapter);


        // Unregistered exactly once, by safeCloseActivity or by onDestroy. Both check isFinishing
        // to decide which of them does it.
        registerReceiver(USBStatusReceiver, new IntentFilter("usb-status"));


        button_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Progress doubles as the session state: IDLE sends start, SUCCESS means a session
                // is running and sends stop, ERROR only resets. While INDETERMINATE a click
                // matches no branch, so no second command is sent while a reply is pending.
                if (button_start.getProgress() == CircularProgressButton.IDLE_STATE_PROGRESS) {
                    button_start.setProgress(CircularProgressButton.INDETERMINATE_STATE_PROGRESS);
                    disable_back_button = true;

                    // Old codes are cleared before a new session, so stale results never show
                    // under it.
                    dtcCodes.clear();
                    dtcadapter.notifyDataSetChanged();

                    bridge.serverSend("CMD_DTC_START");
                }
                else if (button_start.getProgress() == CircularProgressButton.SUCCESS_STATE_PROGRESS) {
                    button_start.setProgress(CircularProgressButton.INDETERMINATE_STATE_PROGRESS);
                    disable_back_button = true;
                    bridge.serverSend("CMD_DTC_STOP");

                } else if (button_start.getProgress() == CircularProgressButton.ERROR_STATE_PROGRESS) {
                    // Resetting from ERROR re-runs updateStatusBar, which restores the connected
                    // footer text or closes the activity if a flag has dropped.
                    button_start.setProgress(CircularProgressButton.IDLE_STATE_PROGRESS);
                    disable_back_button = false;
                    updateStatusBar();
                }
            }
        });

        button_read.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Read works the same way as start, but it has no SUCCESS branch, because
                // RET_DTC_READ_OK returns this button to IDLE.
                if (button_read.getProgress() == CircularProgressButton.IDLE_STATE_PROGRESS) {
                    button_read.setProgress(CircularProgressButton.INDETERMINATE_STATE_PROGRESS);
                    bridge.serverSend("CMD_DTC_READ");
                } else if (button_read.getProgress() == CircularProgressButton.ERROR_STATE_PROGRESS) {
                    button_read.setProgress(CircularProgressButton.IDLE_STATE_PROGRESS);
                    updateStatusBar();
                }
            }
        });
    }


    /**
     * Each message's obj is split on '%'. The first field is the tag and the second holds the
     * detail or payload. Tags are matched by prefix, so text after a known tag is ignored. For
     * example, "RET_STATUS%CLIENT_DISCONNECTED" clears isClientConnected, and updateStatusBar then
     * closes the activity. The no-argument Handler binds to the looper of the thread that calls
     * this, which is the main thread from onResume, so UI updates are legal here.
     */
    Handler getBridgeHandler() {
        return new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                String data = msg.obj.toString();

                StringTokenizer tokens = new StringTokenizer(data, "%");
                if (tokens.hasMoreTokens()) {
                    String tag = tokens.nextToken();

                    if (tag.startsWith("RET_STATUS")) {
                        if (tokens.hasMoreTokens()) {
                            String info = tokens.nextToken();
                            if (info.equals("CLIENT_CONNECTED")) {
                                isClientConnected = true;
                                updateStatusBar();
                            } else if (info.equals("CLIENT_DISCONNECTED")) {
                                isClientConnected = false;
                                updateStatusBar();
                            }
                        }
                    } else if (tag.startsWith("RET_DTC_START_OK")) {
                        button_start.setProgress(CircularProgressButton.SUCCESS_STATE_PROGRESS);
                        disable_back_button = true;
                        button_read.setEnabled(true);
                    } else if (tag.startsWith("RET_DTC_START_ERROR")) {
                        footer_image.setImageResource(R.drawable.status_expired);
                        // The reply must carry the error text as its second field, otherwise
                        // nextToken throws.
                        footer_info.setText(tokens.nextToken());

                        button_start.setProgress(CircularProgressButton.ERROR_STATE_PROGRESS);
                        disable_back_button = false;
                        button_read.setEnabled(false);
                    } else if (tag.startsWith("RET_DTC_STOP_OK")) {
                        button_start.setProgress(CircularProgressButton.IDLE_STATE_PROGRESS);
                        disable_back_button = false;
                        button_read.setEnabled(false);
                    } else if (tag.startsWith("RET_DTC_STOP_ERROR")) {
                        footer_image.setImageResource(R.drawable.status_expired);
                        footer_info.setText(tokens.nextToken());

                        button_start.setProgress(CircularProgressButton.ERROR_STATE_PROGRESS);
                        disable_back_button = false;
                        button_read.setEnabled(false);
                    } else if (tag.startsWith("RET_DTC_READ_OK")) {
                        button_read.setProgress(CircularProgressButton.IDLE_STATE_PROGRESS);
                    } else if (tag.startsWith("RET_DTC_READ_ERROR")) {
                        footer_image.setImageResource(R.drawable.status_expired);
                        footer_info.setText(tokens.nextToken());

                        button_read.setProgress(CircularProgressButton.ERROR_STATE_PROGRESS);
                    } else if (tag.startsWith("RET_DTC_READ_STATUS")) {

                        // The list is cleared on every status reply, so it shows only the latest
                        // read.
                        dtcCodes.clear();

                        if (tokens.hasMoreTokens()) {
                            String text = tokens.nextToken();

                            // A payload starting with "No Active DTC" becomes one placeholder row
                            // instead of being parsed.
                            if (text.startsWith("No Active DTC")) {
                                dtcCodes.add(new CustomFilesAdapter("No Active DTC - congrats :)", "Diagnostic Trouble Codes"));
                            } else {
                                // Codes in the payload are separated by ';'.
                                StringTokenizer codes = new StringTokenizer(text, ";");
                                while (codes.hasMoreTokens()) {
                                    String entry = codes.nextToken();


                                    // each entry looks like "<code> (<description>)"
                                    String[] lineSplitted = entry.split(" \\(");
                                    // Entries without " (" give one part and are skipped. The code
                                    // becomes the second constructor argument and the description
                                    // the first, the same order as the placeholder row. The last
                                    // two characters of the description part are cut. For example,
                                    // "P0420 (Catalyst) " splits into "P0420" and "Catalyst) ",
                                    // which gives "Catalyst". A description part shorter than two
                                    // characters makes substring throw.
                                    if (lineSplitted.length > 1 && lineSplitted[0] != null && lineSplitted[1] != null) {
                                        dtcCodes.add(new CustomFilesAdapter(lineSplitted[1].substring(0, lineSplitted[1].length() - 2), lineSplitted[0]));
                                    }
                                }
                            }
                        }
                        dtcadapter.notifyDataSetChanged();
                    }
                }
            }
        };
    }

    @Override
    public void onResume() {
        // The bridge and handler are created once, but the handler is installed again on every
        // resume.
        if (bridge == null)
            bridge = (CustomSocketApplication) getApplicationContext();
        if (bridgeHandler == null)
            bridgeHandler = getBridgeHandler();
        bridge.setActivityHandler(bridgeHandler);

        // The background service is started here if it is not already running, so replies can
        // flow.
        if (!bridge.isServiceRunning()) {
            bridge.serviceStart();
        }

        // The flags are re-read from system and bridge state on each resume, and updateStatusBar
        // then closes the screen if any is false.
        isUSBConnected = isUSBConnected(getBaseContext());
        isUSBDebugEnabled = isUSBDebugEnabled(getBaseContext());
        isClientConnected = bridge.isClientConnected();

        updateStatusBar();

        super.onResume();
    }

    private static boolean isUSBConnected(Context context) {

        boolean result = false;
        // Registering a null receiver only returns the last sticky USB_STATE broadcast. If there
        // is none, the result is null and USB counts as disconnected.
        Intent intent = context.registerReceiver(null, new IntentFilter("android.hardware.usb.action.USB_STATE"));
        if (intent != null) {
            result = intent.getExtras().getBoolean("connected");
        }
        return result;
    }

    private static boolean isUSBDebugEnabled(Context context) {
        // ADB_ENABLED defaults to 0 when the setting is absent, which reads as disabled.
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED, 0) == 1;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first back press acts, since held-key repeats are ignored. Every key event is
        // reported as handled because the method returns true for all of them.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {

            if (disable_back_button) {
                final Toast toast = Toast
                        .makeText(
                                this,
                                Html.fromHtml("<font color='#eeecec' ><b>" + getResources().getString(R.string.mainmenu_gen_2) + "</b>"
                                        + "</font>"), Toast.LENGTH_LONG);

                toast.show();
            } else {
                safeCloseActivity();
            }
        }
        return true;
    }

    private void updateStatusBar() {
        if (isUSBConnected) {
            if (isUSBDebugEnabled) {
                if (isClientConnected) {
                    // The footer is rewritten only when its text differs. This replaces an error
                    // message left by a failed command, and it skips redundant work when the
                    // connected message is already shown.
                    if (!footer_info.getText().toString().equals(getResources().getString(R.string.status_bar_msg_4))) {
                        footer_info.setText(getResources().getString(R.string.status_bar_msg_4));
                        footer_image.setImageResource(R.drawable.status_connected);
                    }
                } else {
                    // Losing the client, USB debugging or the USB link each closes the screen.
                    safeCloseActivity();
                }
            } else {
                safeCloseActivity();
            }
        } else {
            safeCloseActivity();
        }
    }

    /**
     * Listens for the "usb-status" broadcast. Values other than connected or disconnected leave
     * the flag unchanged, but the status bar is still re-evaluated.
     */
    BroadcastReceiver USBStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String status = intent.getExtras().getString("usb-status");

            if (status != null) {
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
    protected void onDestroy() {
        // Destroyed without safeCloseActivity (rotation, the system): the receiver goes too.
        if (!isFinishing()) {
            unregisterReceiver(USBStatusReceiver);
        }
        super.onDestroy();
    }

    private void safeCloseActivity() {
        // the receiver is already unregistered once the activity is finishing
        if (isFinishing()) {
            return;
        }
        // Unregistering happens before finish(). Once finish() runs, isFinishing is true, so
        // repeated calls here and in onDestroy skip a second unregister.
        unregisterReceiver(USBStatusReceiver);
        finish();
    }
}
