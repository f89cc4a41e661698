/*
 * Tracks whether Wi-Fi and mobile data are connected, for RmsService. Once registered, it listens
 * for Wi-Fi state and connectivity broadcasts, and each broadcast restarts a 500 ms handler timer
 * instead of acting at once. updateNetworkState reads the current state from ConnectivityManager
 * and stores it in the fields the getters return. It also reports whether either connected flag
 * changed.
 */
package com.priralio.rms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Iterator;
import java.util.Set;

public class NetworkStatusReceiver extends BroadcastReceiver {
	private static String logTag = "RMS";
	private static boolean verbose = true;
	RmsService service;
	private Handler handler = new NetworkStatusHandler(this);
	/**
	 * Set before the receiver is registered and cleared after it is unregistered; register and
	 * unregister do nothing when already in that state.
	 */
	boolean registered = false;
	// 0: 없음, 1: wifi, 2: 3G, 3: LTE
	int networkType = 0;
	
	boolean wifiConnected = false;
	boolean mobileConnected = false;
	
	protected NetworkStatusReceiver(RmsService rmsservice) {
		this.service = rmsservice;
	}
	
	private boolean isNetworkConnected(int networkType) {
        ConnectivityManager cm = (ConnectivityManager)service.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getNetworkInfo(networkType);
        // A network type the device lacks yields null and counts as not connected.
        if (networkInfo != null)
        	return networkInfo.isConnectedOrConnecting();
        else
        	return false;
    }
	
	final boolean isRegistered() {
		return registered;
	}
	
	public final void register() {
		if (!registered) {
			registered = true;
			
			IntentFilter filter;
			// There are two filters but one receiver, so the single unregisterReceiver call in
			// unregister drops both registrations.
			filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			service.registerReceiver(NetworkStatusReceiver.this, filter);
			
			filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	        service.registerReceiver(NetworkStatusReceiver.this, filter);
	        
	        // Fills the fields at once instead of waiting for the first broadcast.
	        updateNetworkState();
		}
	}
	
	public final void unregister() {
		if (registered) {
			service.unregisterReceiver(NetworkStatusReceiver.this);
			registered = false;
		}
	}
	
	final boolean updateNetworkState() {
		boolean changed = false;
		
		ConnectivityManager cm = (ConnectivityManager)service.getSystemService(Context.CONNECTIVITY_SERVICE);
		
        boolean _wifiConnected = isNetworkConnected(ConnectivityManager.TYPE_WIFI);
        boolean _mobileConnected = isNetworkConnected(ConnectivityManager.TYPE_MOBILE);
        
        // Compared against the last stored flags. On the first call both are false, so only a
        // connected network reports a change.
        if (_wifiConnected != wifiConnected || _mobileConnected != mobileConnected) {
        	changed = true;
        }
        
        wifiConnected = _wifiConnected;
        mobileConnected = _mobileConnected;
        
        Log.i(logTag, String.format("wifi:%s, mobile:%s",
	    		wifiConnected ? "connected" : "disconnected",
	    		mobileConnected ? "connected" : "disconnected"
	    ));
        
        if (wifiConnected)
        	networkType = 1;
        else {
        	// networkType depends on whether a mobile NetworkInfo exists and on its subtype, not
        	// on mobileConnected: without Wi-Fi, a device with a mobile radio gets 2 or 3.
        	NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        	if (networkInfo == null)
        		networkType = 0;
        	else {
        		if (networkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE)
        			networkType = 3;
        		else
        			networkType = 2;
        	}
        }
        
        return changed;
	}
	
	final boolean isMobileConnected() {
		return mobileConnected;
	}
	
	final boolean isWifiConnected() {
		return wifiConnected;
	}
	
	final int getNetworkType() {
		return networkType;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// When verbose is set, which it is from the start, every extra in the broadcast is logged.
		if (verbose) {
			StringBuilder builder = new StringBuilder(String.format("NetworkStatusReceiver: %s \n", intent.toString()));

			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				Set<String> keySet = bundle.keySet();
				Iterator<String> keyIterator = keySet.iterator();

				while (keyIterator.hasNext()) {
					String key = keyIterator.next();
					builder.append(String.format("(key:%s, value:%s)\n", key, bundle.get(key)));
				}
			}
			Log.i(logTag, builder.toString());
		}
		
		// 연속된 변경 통지를 모아 500ms 후 한 번만 처리한다.
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 500);
	}	
}
