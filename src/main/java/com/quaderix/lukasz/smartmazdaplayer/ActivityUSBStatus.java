package com.quaderix.lukasz.smartmazdaplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns the system USB_STATE broadcast into a "usb-status" broadcast whose string extra is
 * "usb-connected" or "usb-disconnected".
 */
public class ActivityUSBStatus extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("android.hardware.usb.action.USB_STATE"))
		{
			Intent intentTest = new Intent("usb-status");
            if(intent.getExtras().getBoolean("connected")) {
            	intentTest.putExtra("usb-status", "usb-connected");
            }
            else {
            	intentTest.putExtra("usb-status", "usb-disconnected");
            }
            context.sendBroadcast(intentTest);
		}
	}
}
