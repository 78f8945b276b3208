package com.quaderix.lukasz.smartmazdaplayer;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.koushikdutta.async.AsyncNetworkSocket;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncServerSocket;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.LineEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.ListenCallback;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ServiceSocketServer extends Service {
	private final static String LOGTAG = "Smart MZD Player";
	private static final String LOGPREFIX = "[SocketServer] ";
	private static final int SERVER_PORT = 53517;

	private final IBinder mBinder = new LocalBinder();
	private AsyncServer asyncServer;
	private AsyncNetworkSocket asyncClient;

	private Handler serverHandler;
	
    @Override
    public IBinder onBind(Intent intent) {
		// return our local service instance
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Stops listening once every bound client is gone.
        if (asyncServer.isRunning()) {
            asyncServer.stop();
        }
        return false;
    }
    
    public class LocalBinder extends Binder {
    	ServiceSocketServer getService() {
    		// Start listening connection
            asyncServer = new AsyncServer();
            // Each call builds a new AsyncServer and starts listening; CustomSocketApplication
            // makes this call in onServiceConnected.
            asyncServer.listen(loopbackAddress(), SERVER_PORT, listenCallback);
    		return ServiceSocketServer.this;
    	}
    }
    
    private static InetAddress loopbackAddress() {
        try {
            // On loopback only programs on the same device can connect. getByAddress throws only
            // for a wrong array length, so four bytes never reach the catch.
            return InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }

    public void sendData(String data) {
        // asyncClient is null while no client is connected, so callers check the connection first,
        // as serverSend does.
        asyncClient.write(new ByteBufferList(data.getBytes()));
    }
    
    public void setServerHandler(Handler handler) {
    	serverHandler = handler;
	}
    
    private ListenCallback listenCallback = new ListenCallback() {
        @Override
        public void onAccepted(AsyncSocket socket) {
            // Only one client is kept: a new connection closes the old one.
            if (asyncClient != null) {
                asyncClient.close();
            }
            asyncClient = (AsyncNetworkSocket) socket;
            // A line may come in over several reads: LineEmitter keeps its bytes until the '\n'.
            LineEmitter lines = new LineEmitter();
            lines.setLineCallback(new LineEmitter.StringCallback() {
                public void onStringAvailable(String data) {
                    // Each complete line is posted to the handler as one message.
                    sendDataToHandler(data);
                }
            });
            asyncClient.setDataCallback(lines);
            asyncClient.setClosedCallback(new CompletedCallback() {
                @Override
                public void onCompleted(Exception e) {
                    asyncClient = null;
                    sendDataToHandler("RET_STATUS%CLIENT_DISCONNECTED");
                    Log.i(LOGTAG, LOGPREFIX+"onCompleted() - client socket closed");
                }
            });
            // Sent after the callbacks are in place; it turns the client flag in
            // CustomSocketApplication true, after which commands may be sent.
            sendDataToHandler("RET_STATUS%CLIENT_CONNECTED");
            Log.i(LOGTAG, LOGPREFIX+"onCompleted() - client socket connected");
        }
        
        @Override
        public void onListening(AsyncServerSocket socket) {
            sendDataToHandler("RET_STATUS%SERVER_STARTED");
            Log.i(LOGTAG, LOGPREFIX+"onListening() - server listening on port " + socket.getLocalPort());
        }
        
        @Override
        public void onCompleted(Exception e) {
        	sendDataToHandler("RET_STATUS%SERVER_CLOSED");
        	Log.i(LOGTAG, LOGPREFIX+"onCompleted() - server socket closed");
        }
    };
    
    private void sendDataToHandler(String data) {
        Message message = new Message();
        // While no handler is set, messages are dropped with a log entry.
        if (serverHandler != null) {
        	message.obj = data;
        	serverHandler.sendMessage(message);
        }
        else {
        	Log.e(LOGTAG, LOGPREFIX+"sendDataToHandler() - server handler is not set");
        }
    }
}
