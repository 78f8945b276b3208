/*
 * Relays the system USB_STATE broadcast as an app-level 'usb-status' broadcast whose extra is
 * 'usb-connected' or 'usb-disconnected', for ActivityTestMoviePlayer's receiver.
 */
package com.quaderix.lukasz.smartmazdaplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ActivityUSBStatus extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("android.hardware.usb.action.USB_STATE"))
		{
			Intent statusIntent = new Intent("usb-status");
            if(intent.getExtras().getBoolean("connected")) {
            	statusIntent.putExtra("usb-status", "usb-connected");
            }
            else {
            	statusIntent.putExtra("usb-status", "usb-disconnected");
            }
            context.sendBroadcast(statusIntent);
		}
	}
}
