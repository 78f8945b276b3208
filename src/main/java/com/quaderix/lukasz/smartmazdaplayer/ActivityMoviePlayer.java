/*
 * Lets the phone pick and control movies played on a connected client. Text commands such as
 * CMD_MOVIE_START and CMD_MOVIE_STOP go out through the application object's serverSend, and
 * replies come back as "%"-separated strings to the handler built by getBridgeHandler. onResume
 * wires that handler and asks for the movie list, which fills movieFiles one entry per reply.
 * Tapping an entry starts playback and opens a control dialog whose buttons send further commands.
 * A watchdog on player_handler and the flags play_next and play_prev decide what happens when a
 * movie ends, and updateStatusBar closes the activity when USB, USB debugging or the client
 * connection is missing.
 */
package com.quaderix.lukasz.smartmazdaplayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

@SuppressWarnings("ALL")
public class ActivityMoviePlayer extends Activity {

    /**
     * All three must be true for updateStatusBar to keep the activity open; they are refreshed in
     * onResume, by the USB broadcast receiver and by RET_STATUS replies.
     */
    private boolean isUSBConnected, isUSBDebugEnabled, isClientConnected;
    private CustomFilesAdapterArray fileadapter;
    private ListView listoffiles;
    private ImageView footer_image;
    private TextView footer_info;
    private CustomSocketApplication bridge;
    private Handler bridgeHandler;
    /**
     * Backing list of the ListView adapter; when empty in onResume it gets one placeholder entry
     * whose filename is movie_player_msg_0, which is removed when the first real movie arrives and
     * is never started when tapped.
     */
    private ArrayList<CustomFilesAdapter> movieFiles = new ArrayList<CustomFilesAdapter>();
    /**
     * searching is 0 when status replies may move the seek bar, 1 while the user drags it, and 2
     * after a seek was sent until a reply reports exactly progressChanged seconds; progressChanged
     * holds the bar position in seconds.
     */
    private int searching=0, progressChanged=0;
    private final Context context = this;
    /**
     * The control panel; null means no movie was started from this screen, which is the condition
     * that lets a list tap start one.
     */
    private Dialog dialog;

    private TextView dialog_filename, dialog_status, dialog_duration, dialog_track;
    private SeekBar dialog_durationbar;
    /**
     * Last duration string from a status reply, reused as the right half of the
     * "progress/duration" text while the user drags the bar.
     */
    private String duration_time;

    /**
     * Bound to the main thread, the same thread that runs the bridge handler, so the watchdog and
     * the reply handling never run at the same time.
     */
    private Handler player_handler = new Handler();
    /**
     * player_status works as a heartbeat: each non-Stopped status reply sets it and each watchdog
     * pass clears it. play_next and play_prev choose what RET_MOVIE_EXIT starts next; both false
     * means nothing.
     */
    private boolean player_status = false, play_next = false, play_prev = false;
    /**
     * Index in movieFiles of the movie now playing, used for wrap-around next/previous and the "n
     * / total" track label.
     */
    private int play_pos = 0;

    private static final String LOGTAG = "Smart MZD Player";
    private static final String LOGPREFIX = "[MoviePlayer] ";

    private InterstitialAd mInterstitialAd;

    /**
     * Heartbeat check that first runs 8 s after a start, then every 4 s while status replies keep
     * arriving. If no reply set player_status since the previous pass, the movie is treated as
     * gone: the panel closes, the status bar shows the expired state and the client is told to
     * kill the player.
     */
    private final Runnable PlayerWatchdog = new Runnable() {
        public void run() {
            try {
                if (player_status == false) {

                    //remove handler
                    if(player_handler.hasMessages(0) == true)
                        player_handler.removeCallbacksAndMessages(null);

                    //remove dialog
                    if(dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                        dialog = null;
                    }

                    //status bar
                    footer_info.setText(getResources().getString(R.string.status_bar_msg_5));
                    // Same teardown as a RET_MOVIE_ERROR reply, except that the status text is a
                    // fixed timeout message.
                    footer_image.setImageResource(R.drawable.status_expired);

                    //send terminate command to msg server
                    bridge.serverSend("CMD_MOVIE_KILL");

                    //show debug information
                    Log.w(LOGTAG, LOGPREFIX + "watchdog() - watchdog timeout!");
                }
                else {
                    //reset status
                    player_status = false;

                    //remove old handler and post a new one
                    player_handler.removeCallbacksAndMessages(null);
                    // Removing first keeps a single watchdog pending even if another was posted in
                    // the meantime.
                    player_handler.postDelayed(this, 4000);
                }
            }
            catch (Exception e) {
                // An exception is printed and swallowed, and in that case the watchdog is not
                // posted again.
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //start values
        isUSBConnected = isUSBDebugEnabled = isClientConnected = false;

        // Loads an interstitial ad and shows it from onAdLoaded, so it appears whenever loading
        // finishes; a load failure is only logged.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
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

        setContentView(R.layout.activity_movieplayer);

        //match widgets
        listoffiles = findViewById(R.id.filelist);
        footer_image = findViewById(R.id.footer_image);
        footer_info = findViewById(R.id.footer_info);

        // The adapter wraps the same movieFiles list, so entries added by the bridge handler
        // appear after notifyDataSetChanged.
        fileadapter = new CustomFilesAdapterArray(this, movieFiles);
        listoffiles.setAdapter(fileadapter);

        /**************************************************************************************************************
         * Registering a USB state change Broadcast Receiver to be updated with the USB connection status
         **************************************************************************************************************/
        registerReceiver(USBStatusReceiver, new IntentFilter("usb-status"));

        /**************************************************************************************************************
         * On file item click
         **************************************************************************************************************/
        listoffiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("rawtypes")
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

                if(dialog == null) {
                    // position indexes movieFiles directly because the adapter is built on that
                    // list.
                    String filename = movieFiles.get(position).get_filename();
                    String path = movieFiles.get(position).get_path();

                    // Taps are ignored while the panel exists and on the placeholder. A valid tap
                    // sends CMD_MOVIE_START with the folder joined to the filename, opens the
                    // panel, and schedules the watchdog 8 s out to give the player time to report.
                    if (!filename.equals(getResources().getString(R.string.movie_player_msg_0))) {

                        //start video playback
                        bridge.serverSend("CMD_MOVIE_START%" + Uri.parse(path + filename).toString());
                        // Remembered so RET_MOVIE_EXIT can step from this index and the panel can
                        // show the track number.
                        play_pos = position;

                        //show control panel
                        showControlPanel(filename);

                        //update status bar
                        updateStatusBar(false);

                        //register callback to wait for movie playback end
                        player_handler.postDelayed(PlayerWatchdog, 8000);
                        // With play_next set, both a natural end and a Next press advance to the
                        // following movie; Stop clears it.
                        play_next = true;
                        play_prev = false;
                    }
                }
            }

        });
    }

    /**************************************************************************************************************
     * Handler for local calls
     **************************************************************************************************************/
    Handler getBridgeHandler() {
        // Built once in onResume and handed to the bridge. Each message's obj is turned into a
        // string and split on "%", and the first token is the reply kind, matched by prefix.
        // StringTokenizer skips empty tokens, so "A%%B" yields two tokens.
        return new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // This section "handleMessage" runs in the main thread with every message or call from our host service included
                String data;
                StringTokenizer tok;

                //getting the callback data
                data = msg.obj.toString();

                //getting all the tokens out from the specified response
                tok = new StringTokenizer(data, "%");
                if (tok.hasMoreTokens()) {
                    String ans = tok.nextToken();
                    if (ans.startsWith("RET_STATUS")) {
                        if (tok.hasMoreTokens()) {
                            String status = tok.nextToken();
                            // Either value refreshes the status bar, so a disconnect closes the
                            // activity through updateStatusBar.
                            if (status.equals("CLIENT_CONNECTED")) {
                                isClientConnected = true;
                                updateStatusBar(false);
                            } else if (status.equals("CLIENT_DISCONNECTED")) {
                                isClientConnected = false;
                                updateStatusBar(false);
                            }
                        }
                    }
                    else if (ans.startsWith("RET_LIST_OF_MOVIES")) {
                        // Each reply carries one movie path, so the list grows by one entry per
                        // reply; the placeholder is dropped before the first addition.
                        if (tok.hasMoreTokens()) {
                            //if list has no movies
                            if(movieFiles.get(0).get_filename().equals(getResources().getString(R.string.movie_player_msg_0))) {
                                movieFiles.remove(0);
                            }
                            //add movies to the list
                            File my_file = new File(tok.nextToken());
                            // Splits the full path into folder and name: "/mnt/usb/movies/a.mp4"
                            // gives path "/mnt/usb/movies/" and name "a.mp4", which click handling
                            // joins back together.
                            String file_name = my_file.getName();
                            String file_path = my_file.getAbsolutePath().substring(0, my_file.getAbsolutePath().lastIndexOf(file_name));
                            movieFiles.add(new CustomFilesAdapter(file_path, file_name));

                            //sort
                            if(ActivitySettings.pref_alpha_order(getBaseContext())) {
                                fileadapter.sort();
                            }

                            fileadapter.notifyDataSetChanged();
                        }
                    }
                    else if (ans.startsWith("RET_MOVIE_STATUS")) {
                        // Expects exactly three tokens after the kind:
                        // "RET_MOVIE_STATUS%Playing%00:01:10%01:30:00" gives status, progress
                        // 00:01:10 and duration 01:30:00. Any other count is logged and ignored,
                        // which leaves player_status unchanged.
                        if (tok.countTokens() == 3) {
                            String status = tok.nextToken().trim();
                            String progress_time = tok.nextToken();
                            duration_time = tok.nextToken();

                            //set the maximum of the duration bar once
                            if(dialog_durationbar.getMax() == 0) {
                                // The bar counts seconds, so a duration of "01:30:00" becomes a
                                // max of 5400.
                                dialog_durationbar.setMax(StringToIntDuration(duration_time));
                            }

                            dialog_status.setText(status);
                            // While the user drags (searching 1) neither branch runs, so incoming
                            // progress does not move the thumb under the user's finger.
                            if(searching == 0) {
                                dialog_duration.setText(progress_time + "/" + duration_time);
                                dialog_durationbar.setProgress(StringToIntDuration(progress_time));
                            }
                            else if(searching == 2) {
                                // After a seek, replies are ignored until the player reports the
                                // requested second; seeking to 600 waits for a reply of
                                // "00:10:00".
                                if(StringToIntDuration(progress_time) == progressChanged) {
                                    //this means that player got the right seek
                                    searching = 0;
                                    dialog_duration.setText(progress_time + "/" + duration_time);
                                    dialog_durationbar.setProgress(StringToIntDuration(progress_time));
                                }
                            }


                            //status check
                            if (status.equals("Stopped")) {
                                // Any status other than "Stopped" counts as a heartbeat for the
                                // watchdog.
                                player_status = false;
                            } else {
                                player_status = true;
                            }
                        } else {
                            Log.w(LOGTAG, LOGPREFIX + "getBridgeHandler() - invalid status line!");
                        }
                    } else if (ans.startsWith("RET_MOVIE_EXIT")) {
                        //remove handler
                        if(player_handler.hasMessages(0) == true)
                            player_handler.removeCallbacksAndMessages(null);

                        //set playerstatus
                        player_status = false;

                        //remove dialog
                        if(dialog != null && dialog.isShowing()) {
                            // The player has ended, by itself or after CMD_MOVIE_STOP. The panel
                            // closes and, if a direction is pending, the neighbouring movie starts
                            // the same way a list tap starts one.
                            dialog.dismiss();
                            dialog = null;
                        }

                        //selects next / prev movie
                        if(play_next || play_prev) {

                            //calculate next pos
                            if(play_next) {
                                // With 5 movies, stepping forward from index 4 wraps to 0, and
                                // stepping back from 0 wraps to 4.
                                play_pos++;
                                if (play_pos == movieFiles.size())
                                    play_pos = 0;
                            }
                            else if(play_prev) {
                                if (play_pos == 0)
                                    play_pos = movieFiles.size() - 1;
                                else
                                    play_pos--;
                            }

                            //start next video
                            String filename = movieFiles.get(play_pos).get_filename();
                            String path = movieFiles.get(play_pos).get_path();

                            // Skips the placeholder entry, so nothing is sent while only the
                            // placeholder is listed.
                            if (!filename.equals(getResources().getString(R.string.movie_player_msg_0))) {

                                //start video playback
                                bridge.serverSend("CMD_MOVIE_START%" + Uri.parse(path + filename).toString());

                                //open dialog
                                showControlPanel(filename);

                                //update status bar
                                updateStatusBar(false);

                                //register callback to wait for movie playback end
                                player_handler.postDelayed(PlayerWatchdog, 8000);
                                // Resets the direction to forward, so after a Prev press the
                                // movies that follow play in forward order.
                                play_next = true;
                                play_prev = false;
                            }
                        }
                    }
                    else if (ans.startsWith("RET_MOVIE_ERROR")) {
                        //remove callback
                        if(player_handler.hasMessages(0) == true)
                            player_handler.removeCallbacksAndMessages(null);

                        //reset status
                        player_status = false;

                        //remove dialog
                        if(dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                            dialog = null;
                        }

                        //set status bar
                        footer_image.setImageResource(R.drawable.status_expired);

                        // An optional second token carries the player's error text for the status
                        // bar; without it a generic message is shown.
                        if (tok.hasMoreTokens()) {
                            String error_msg = tok.nextToken();
                            footer_info.setText(error_msg);
                        } else {
                            footer_info.setText(getResources().getString(R.string.status_bar_msg_6));
                        }

                        //send terminate command to msg server
                        bridge.serverSend("CMD_MOVIE_KILL");
                        // The kill command is sent for the failed player, and no next movie is
                        // started here regardless of play_next.
                        Log.w(LOGTAG, LOGPREFIX + "getBridgeHandler() - internal player error!");
                    }
                }
            }
        };
    }

    /**************************************************************************************************************
     * onResume override method
     **************************************************************************************************************/
    @Override
    public void onResume() {

        //get the application bridge
        if (bridge == null) {
            // The application object serves as the socket bridge; it is fetched once and kept.
            bridge = (CustomSocketApplication) getApplicationContext();
        }

        //set handler to capture service messages
        if (bridgeHandler == null) {
            bridgeHandler = getBridgeHandler();
        }
        // Set again on every resume so that server replies reach this activity's handler.
        bridge.setActivityHandler(bridgeHandler);

        //start message server if not running yet
        if (!bridge.isServiceRunning()) {
            bridge.serviceStart();
        }

        // USB state, debug setting and client state may have changed while the activity was
        // paused; updateStatusBar then closes the activity if any of them is missing.
        isUSBConnected = isUSBConnected(getBaseContext());
        isUSBDebugEnabled = isUSBDebugEnabled(getBaseContext());
        isClientConnected = bridge.isClientConnected();
        updateStatusBar(false);

        //get the list of movie files
        if (movieFiles.isEmpty()) {
            // The list is requested only while empty; the placeholder shows until the first
            // RET_LIST_OF_MOVIES reply replaces it.
            movieFiles.add(new CustomFilesAdapter("", getResources().getString(R.string.movie_player_msg_0)));
            bridge.serverSend("CMD_LIST_OF_MOVIES");
        }

        super.onResume();
    }

    /**************************************************************************************************************
     * Check if USB device is connected.
     * @param ctx - the context.
     * @return True if USB is connected - otherwise False.
     **************************************************************************************************************/
    private static boolean isUSBConnected(Context ctx) {
        // Registering a null receiver only returns the last sticky USB_STATE broadcast, whose
        // "connected" extra reports the cable state; with no such broadcast the result is false.
        Intent intent = ctx.registerReceiver(null, new IntentFilter("android.hardware.usb.action.USB_STATE"));
        if (intent != null) {
            Bundle extras = intent.getExtras();
            return extras.getBoolean("connected");
        } else {
            return false;
        }
    }

    /**************************************************************************************************************
     * Checking if ADB is allowed
     * @param ctx
     **************************************************************************************************************/
    private static boolean isUSBDebugEnabled(Context ctx) {
        // ADB_ENABLED is 1 when USB debugging is on; a missing setting defaults to 0 and counts as
        // off.
        return Settings.Secure.getInt(ctx.getContentResolver(), Settings.Secure.ADB_ENABLED, 0) == 1;
    }

    /**************************************************************************************************************
     * USB Status Broadcast Receiver.
     * Identifies USB attach / detach events and updates UI
     **************************************************************************************************************/
    BroadcastReceiver USBStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle extras = intent.getExtras();
            // Values other than the two known strings leave the flag unchanged, but the status bar
            // is still re-evaluated, which may close the activity.
            String status = extras.getString("usb-status");
            if (status != null) {
                if (status.equals("usb-connected")) {
                    isUSBConnected = true;
                } else if (status.equals("usb-disconnected")) {
                    isUSBConnected = false;
                }
            }
            updateStatusBar(false);
        }
    };

    /**
     * This method overrides the on key down to detect when the back button has been pressed.
     * @param keyCode key code.
     * @param event performed.
     * @return True if the event has been handled - otherwise False.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // true is returned for every key, so no key reaches the default handling; leaving the
        // screen by Back goes through safeCloseActivity.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // Repeats of a held key are ignored. With the panel open, back only stops the movie:
            // like the stop button, it clears play_next and play_prev so the exit starts nothing.
            if (event.getRepeatCount() == 0) {

                //differentiate between dialog opened or not
                if(dialog != null && dialog.isShowing()) {
                    play_next = false;
                    play_prev = false;
                    bridge.serverSend("CMD_MOVIE_STOP");
                }
                else {
                    safeCloseActivity();
                }
            }
        }

        return true;
    }

    /**************************************************************************************************************
     * Updates the status bar with a relevant message, or closes the activity when the connection is gone.
     **************************************************************************************************************/
    private void updateStatusBar(boolean show_warnings) {

        //if usb is connected
        if (isUSBConnected) {
            //if usb debugging is set
            if (isUSBDebugEnabled) {
                //if the listener has been started
                if (isClientConnected) {
                    //if it was not already displayed
                    if (!footer_info.getText().toString().equals(getResources().getString(R.string.status_bar_msg_4))) {
                        // The text comparison skips the update when the connected message is
                        // already showing.
                        footer_info.setText(getResources().getString(R.string.status_bar_msg_4));
                        footer_image.setImageResource(R.drawable.status_connected);
                    }
                } else {
                    // A missing condition ends the screen through safeCloseActivity instead of
                    // showing a warning.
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
     * Splits a count of seconds into hours, minutes and seconds: 3725 gives 1, 2 and 5, formatted
     * as "01:02:05".
     */
    private String IntToStringDuration(int time) {
        int h = time / 3600;
        int m = (time - h*3600) / 60;
        int s = time - (h*3600 + m*60);

        return String.format("%02d:%02d:%02d", h, m, s);
    }

    /**
     * Reverses IntToStringDuration: "01:02:05" gives 3600 + 120 + 5 = 3725. The string must hold
     * three colon-separated numbers; fewer parts throw ArrayIndexOutOfBoundsException and
     * non-digits throw NumberFormatException.
     */
    private int StringToIntDuration(String time) {
        String[] durationParts = time.split(":");
        int hoursPart = Integer.parseInt(durationParts[0]);
        int minutesPart = Integer.parseInt(durationParts[1]);
        int secondsPart = Integer.parseInt(durationParts[2]);

        return (hoursPart * 3600) + (minutesPart * 60) + secondsPart;
    }

    /**************************************************************************************************************
     * Creates the control panel
     * @param filename the filename for the dialog
     **************************************************************************************************************/
    private void showControlPanel(String filename) {

        // Built fresh for each movie and made non-cancelable, so neither an outside touch nor the
        // dialog's own Back handling dismisses it; it closes on the player's exit or error reply,
        // on a watchdog timeout or in safeCloseActivity.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.custom_dialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        //get views of dialog
        dialog_filename = dialog.findViewById(R.id.filename_value);
        dialog_status = dialog.findViewById(R.id.status_value);
        dialog_duration = dialog.findViewById(R.id.duration_value);
        dialog_track = dialog.findViewById(R.id.track_value);
        dialog_durationbar = dialog.findViewById(R.id.durationbar_value);

        //get buttons of dialog
        ImageButton btn_play = dialog.findViewById(R.id.btn_play);
        ImageButton btn_stop = dialog.findViewById(R.id.btn_stop);
        ImageButton btn_pause = dialog.findViewById(R.id.btn_pause);
        ImageButton btn_mute = dialog.findViewById(R.id.btn_mute);
        ImageButton btn_next = dialog.findViewById(R.id.btn_next);
        ImageButton btn_prev = dialog.findViewById(R.id.btn_prev);

        //handle buttons
        btn_play.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        // Stop clears both directions, so the RET_MOVIE_EXIT that follows closes the panel without
        // starting another movie.
        btn_stop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                play_next = false;
                play_prev = false;
                bridge.serverSend("CMD_MOVIE_STOP");
            }
        });
        btn_pause.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bridge.serverSend("CMD_MOVIE_PAUSE");
            }
        });
        btn_mute.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bridge.serverSend("CMD_MOVIE_MUTE");
            }
        });
        // Next and Prev only set a direction and stop the current movie; the switch itself happens
        // when RET_MOVIE_EXIT arrives.
        btn_next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                play_next = true;
                play_prev = false;
                bridge.serverSend("CMD_MOVIE_STOP");
            }
        });
        btn_prev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                play_next = false;
                play_prev = true;
                bridge.serverSend("CMD_MOVIE_STOP");
            }
        });

        // Seeking works in seconds: releasing the thumb at 600 sends "CMD_MOVIE_SEEK%600" and sets
        // searching to 2.
        dialog_durationbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
                bridge.serverSend("CMD_MOVIE_SEEK%"+Integer.toString(progressChanged));
                searching=2;
            }
            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
                searching=1;
            }
            @Override
            public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
                // Also fires when status replies call setProgress, so progressChanged follows the
                // bar in both cases.
                progressChanged=progress;
                dialog_duration.setText(IntToStringDuration(progress) + "/" + duration_time);
            }
        });

        //display info
        dialog_filename.setText(filename);
        // Shows a 1-based position: index 2 of 10 files reads "3 / 10".
        dialog_track.setText((play_pos + 1) + " / " + movieFiles.size());
        dialog.show();
    }

    /**************************************************************************************************************
     * Destroyed without safeCloseActivity (rotation, the system): no watchdog, no receiver left.
     **************************************************************************************************************/
    @Override
    protected void onDestroy() {
        // Cancels any pending watchdog so it cannot run against a destroyed activity.
        player_handler.removeCallbacksAndMessages(null);
        // In this class finish() is called only from safeCloseActivity, right after it unregisters
        // the receiver, so a receiver is still registered only when the activity is destroyed
        // without finishing.
        if (!isFinishing()) {
            unregisterReceiver(USBStatusReceiver);
        }
        super.onDestroy();
    }

    /**************************************************************************************************************
     * Method for safely closing activity
     **************************************************************************************************************/
    private void safeCloseActivity()
    {
        // already closing: the receiver is unregistered, and a second unregister throws
        if (isFinishing()) return;

        //remove handler
        if(player_handler.hasMessages(0) == true)
            player_handler.removeCallbacksAndMessages(null);

        //set playerstatus
        player_status = false;

        //remove dialog
        if(dialog != null && dialog.isShowing()) {
            // Same teardown as a RET_MOVIE_EXIT reply, except that no other movie is started.
            dialog.dismiss();
            dialog = null;
        }

        //close activity
        unregisterReceiver(USBStatusReceiver);
        // The unregister comes before finish, which is why the isFinishing checks here and in
        // onDestroy mean the receiver is already gone.
        finish();
    }
}
