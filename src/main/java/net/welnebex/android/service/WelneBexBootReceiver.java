/*
 * Starts the OnBootReceive service with an explicit intent each time this receiver gets a
 * broadcast, then logs that it ran.
 */
package net.welnebex.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class WelneBexBootReceiver extends BroadcastReceiver
{
	private static final String TAG = "WelneBexBootReceiver";

	@Override
	public void onReceive(Context cntx, Intent intent)
	{
		Intent serviceIntent = new Intent(cntx, OnBootReceive.class);
		cntx.startService(serviceIntent);
		
        Log.i(TAG, "In Boot Receiver");
	}
}
