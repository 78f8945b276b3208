/*
 * Holds the application-wide link to ServiceSocketServer. serviceStart binds to it; the binder
 * hands back the service, which gets serviceHandler as its message sink; serverSend writes
 * commands to the connected socket client. Every service message passes through serviceHandler,
 * which tracks the client connection from RET_STATUS messages and then forwards a copy to the one
 * handler set by setActivityHandler. Commands go out only while a client is connected, and each
 * ends with a NUL character.
 */
package com.quaderix.lukasz.smartmazdaplayer;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.Locale;
import java.util.StringTokenizer;

public class CustomSocketApplication extends Application {
	private static final String LOGTAG = "Smart MZD Player";
	private static final String LOGPREFIX = "[SocketApp] ";
	private static final String TAG_STATUS = "RET_STATUS";

	/**
	 * Null until onServiceConnected and after serviceStop or onServiceDisconnected;
	 * isServiceRunning() depends on this.
	 */
	private ServiceSocketServer socketService;
	/**
	 * Set as soon as a bind is requested, before onServiceConnected, so repeated serviceStart
	 * calls do not bind twice.
	 */
	private boolean isServiceBound = false;
	private Handler activityHandler;
    /**
     * Changed only by RET_STATUS messages in serviceHandler and cleared by serviceStop; serverSend
     * depends on it.
     */
    private boolean isClientConnected = false;

    private ServiceConnection mConnection = new ServiceConnection() {
    	public void onServiceConnected(ComponentName className, IBinder service) {
    		// bound to ServiceSocketServer, get the service instance from the binder
    		ServiceSocketServer.LocalBinder binder = (ServiceSocketServer.LocalBinder) service;
    		socketService = binder.getService();
    		// getService is the call that starts the listener, and the handler is attached
    		// straight after, so that listener events have somewhere to go.
    		socketService.setServerHandler(serviceHandler());
    		isServiceBound = true;
    		Log.i(LOGTAG, LOGPREFIX+"onServiceConnected() - ok");
    	}

    	@Override
    	public void onServiceDisconnected(ComponentName arg0) {
    		socketService = null;
    		isServiceBound = false;
    		Log.i(LOGTAG, LOGPREFIX+"onServiceDisconnected - ok");
    	}
    };

	@Override
    public void onCreate() {
        super.onCreate();
        // An empty preference keeps the system locale; any other value becomes the default locale
        // and the resources' locale at startup.
        String set_language = ActivitySettings.pref_get_language(getBaseContext());
        if(set_language.equals("")) {
        	Log.d(LOGTAG, LOGPREFIX+"Language: default");
        }
        else {
        	Log.d(LOGTAG, LOGPREFIX+"Language: " + set_language);
        	Locale LocalePreference = new Locale(set_language);
            Configuration config = new Configuration();
            Locale.setDefault(LocalePreference);
            config.locale = LocalePreference;
            getBaseContext().getResources().updateConfiguration(config,
            	getBaseContext().getResources().getDisplayMetrics());
        }
    }
	
	protected void serviceStart() {
		if(isServiceBound==false) {
			Intent i = new Intent(this, ServiceSocketServer.class);
			bindService(i, mConnection, Context.BIND_AUTO_CREATE);
			isServiceBound = true;
			Log.i(LOGTAG, LOGPREFIX+"serverStart() - ok");
		}
		else {
			Log.e(LOGTAG, LOGPREFIX+"serverStart() - server already started");
		}
	}
	
	protected void serviceStop() {
		if(isServiceBound==true) {
			unbindService(mConnection);
			isServiceBound = false;
			// unbinding calls no onServiceDisconnected: the service and its client are gone now
			socketService = null;
			isClientConnected = false;
			Log.i(LOGTAG, LOGPREFIX+"serverStop() - ok");
		}
		else {
			Log.e(LOGTAG, LOGPREFIX+"serverStart() - server already stopped");
		}
	}
	
	protected boolean serverSend(String data) {
		if(isClientConnected==true) {
			// A NUL char ends each command; for example, 'CMD_TESTMOVIEPLAYER_KILL' goes out as
			// that text followed by byte 0.
			socketService.sendData(data + (char)(0));
			Log.i(LOGTAG, LOGPREFIX+"serverSend() - data: " + data);
			return true;
		}
		else {
			Log.e(LOGTAG, LOGPREFIX+"serverSend() - client is not connected");
			return false;
		}
	}
	
	public void setActivityHandler(Handler handler) {
		Log.i(LOGTAG, LOGPREFIX+"activityHandler() - new message handler: " + handler);
		activityHandler = handler;
	}
	
	/**
	 * Created in onServiceConnected on the main thread, so messages posted from the socket threads
	 * are handled on the main looper.
	 */
	private Handler serviceHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String data = msg.obj.toString();
                Log.i(LOGTAG, LOGPREFIX+"serverHandler() - got message: " + data);
                StringTokenizer st = new StringTokenizer(data, "%");
                if(st.hasMoreTokens()) {
                    String token = st.nextToken();
                    // The match here is exact, while the activity matches with startsWith.
                    if(token.equals(TAG_STATUS)) {
                    	if(st.hasMoreTokens()) {
                			token = st.nextToken();
                			if (token.equals("CLIENT_CONNECTED")) {
                                isClientConnected = true;
                            }
                            else if (token.equals("CLIENT_DISCONNECTED")) {
                                isClientConnected = false;
                            }
                		}
                    }
                }
                // Each message is forwarded after the flag update, status or not, so the activity
                // can read an up-to-date isClientConnected. A new Message is built because the
                // looper recycles msg once handleMessage returns.
                if (activityHandler != null) {
                	Message message = new Message();
                	message.obj = msg.obj.toString();
                	activityHandler.sendMessage(message);
            	}
            }
        };
    }
	
	public boolean isServiceRunning() {
		return (socketService != null);
	}

    public boolean isClientConnected() {
        return isClientConnected;
    }
}
