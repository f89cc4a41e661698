/*
 * Receives a broadcast and only logs whether it was the boot-completed action; it starts nothing.
 */
package com.priralio.rms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RmsBootReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.i("RMS", "rms on boot: " + Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()));
	}

}
