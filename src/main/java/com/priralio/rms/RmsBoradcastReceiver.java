/*
 * Forwards every received broadcast to RmsService as a startService intent carrying the same
 * action and extras. When verboseLogging is on, the intent and each extra are logged first.
 */
package com.priralio.rms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class RmsBoradcastReceiver extends BroadcastReceiver
{
	private static String logTag = "RMS";
	/**
	 * False as shown, so the extras dump below stays off.
	 */
	private static boolean verboseLogging = false;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (verboseLogging) 
		{
			StringBuilder sb = new StringBuilder(String.format("RmsBoradcastReceiver: %s \n", intent.toString()));
			Bundle bundle = intent.getExtras();
			if (bundle != null)
			{
				for (String key : bundle.keySet())
				{
					sb.append(String.format("(key:%s, value:%s)\n", key, bundle.get(key)));
				}
			}
			Log.i(logTag, sb.toString());
		}
		
		// The explicit component targets RmsService while the original action is carried over;
		// when the broadcast has no extras, nothing is copied.
		Intent serviceIntent = new Intent(context, RmsService.class);
		serviceIntent.setAction(intent.getAction());
		Bundle bundle = intent.getExtras();
		if (bundle != null)
		{
			serviceIntent.putExtras(bundle);
		}
		context.startService(serviceIntent); 
	}
}
