/*
 * Takes over A2DP audio devices for the service. register() listens for A2DP connection-state
 * broadcasts and asks the adapter for a profile proxy, which A2dpServiceListener later stores in
 * a2dpProxy. disconnectDevices() records the devices that are connected, connecting or
 * disconnecting, and disconnects each one through the hidden disconnect method, called by
 * reflection. unregister() reconnects any still-recorded devices before it closes the proxy.
 * onReceive links these steps: the first connection during a call triggers disconnection, and the
 * disconnect that follows may request the "AUDIORX" channel instead of clearing the record.
 */
package com.priralio.rms;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

final class BluetoothA2dpReceiver extends BroadcastReceiver {

    final RmsService service;
    
    /**
     * Guards unregisterReceiver, so a second unregister() call skips it.
     */
    boolean registered = false;
    /**
     * Starts from service.isA2dpConnected() at register time; onReceive disconnects devices only
     * on a CONNECTED broadcast that arrives while this is false, and then sets it true, so it
     * fires once.
     */
    boolean pendingConnect = false;
    
    BluetoothAdapter adapter = null;
    /**
     * Written asynchronously by A2dpServiceListener; it stays null until the profile service
     * connects, and while it is null disconnectDevices() does nothing.
     */
    BluetoothA2dp a2dpProxy = null;
    /**
     * Devices recorded by disconnectDevices(); unregister() reconnects them unless clearDevices()
     * has dropped the list in the meantime.
     */
    List connectedDevices = null;
    
    /**
     * Set when this receiver disconnected devices itself, so the next DISCONNECTED broadcast is
     * treated as its own and does not clear the recorded list.
     */
    boolean needsReconnect = false;
    
    BluetoothA2dpReceiver(RmsService service) {
        this.service = service;
    }

    /**
     * Forgets the recorded devices so unregister() will not reconnect them, then lets a host
     * service re-evaluate its audio route.
     */
    private void clearDevices()
    {
        if(connectedDevices != null)
        {
            connectedDevices.clear();
            connectedDevices = null;
        }
        if(service.isServiceHost())
        {
            service.refreshAudioRoute();
        }
    }

    final void register() {
        registered = true;
        service.registerReceiver(this, new IntentFilter(android.bluetooth.BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED));

        adapter = BluetoothAdapter.getDefaultAdapter();
        // The proxy arrives later through the listener callback, not from this call.
        adapter.getProfileProxy(service, new A2dpServiceListener(this), BluetoothProfile.A2DP);
        pendingConnect = service.isA2dpConnected();               
        
        // Drops any record and flag left from an earlier registration, so stale devices are
        // neither reconnected nor treated as self-disconnected.
        connectedDevices = null;
        needsReconnect = false;
    }

    final void unregister() {

        if(registered) {
            service.unregisterReceiver(this);
            registered = false;
        }

        // release a2dp connection
        if (a2dpProxy != null) {

            // The list is non-null only if disconnectDevices() ran and no later clearDevices()
            // dropped it; each device is reconnected while the proxy is still open, because
            // connect needs a live proxy.
            if(connectedDevices != null)
            {
                if(a2dpProxy != null) 
                {
                    if(connectedDevices != null)
                    {
                        // reconnect the devices that were disconnected earlier (hidden API, called by reflection)
                        Iterator itr = connectedDevices.iterator();
                        while(itr.hasNext())
                        {
                            BluetoothDevice remote = (BluetoothDevice)itr.next();
                            BluetoothA2dp proxy = a2dpProxy;
                            SafeLog.info(RmsService.TAG, "callBluetoothA2dpConnect");
                            try {
                                // Looked up for each device; any exception (missing method, denied
                                // access, failed invoke) is logged and the loop moves on to the
                                // next device.
                                Method method = BluetoothA2dp.class.getMethod("connect", BluetoothDevice.class);
                                method.setAccessible(true);
                                method.invoke(proxy, remote);
                            } catch (Exception e) {
                                SafeLog.info(RmsService.TAG, "callBluetoothA2dpConnect exception");
                            }
                        }
                    }
                }
            }

            if(adapter != null)
            {
                // After the proxy is closed and nulled, a repeated unregister() skips this whole
                // block.
                adapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProxy);
            }
            a2dpProxy = null;
        }
        // Cleared even when no proxy was ever bound.
        adapter = null;
    }

    /**
     * Returns true when at least one device was recorded, whether or not its reflective disconnect
     * succeeded; returns false when there is no proxy or the list is empty.
     */
    final boolean disconnectDevices() {
        boolean flag = false;
        if(a2dpProxy != null)
        {
            // Replaces any earlier record. Devices in the middle of connecting or disconnecting
            // are included, so they are reconnected at unregister() as well.
            connectedDevices = a2dpProxy.getDevicesMatchingConnectionStates(new int[] {
                    BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_CONNECTING, BluetoothProfile.STATE_DISCONNECTING
                });
            
            if(connectedDevices != null)
            {
                BluetoothDevice remote;
                // The update clause sets flag after each body, so any non-empty list yields true.
                for(Iterator iterator = connectedDevices.iterator(); iterator.hasNext(); flag = true)
                {
                    remote = (BluetoothDevice)iterator.next();
                    // hidden API, called by reflection
                    BluetoothA2dp proxy = a2dpProxy;
                    SafeLog.info(RmsService.TAG, "callBluetoothA2dpDisonnect");
                    try {
                        Method method = BluetoothA2dp.class.getMethod("disconnect", BluetoothDevice.class);
                        method.setAccessible(true);
                        method.invoke(proxy, remote);
                    } catch (Exception e) {
                        SafeLog.info(RmsService.TAG, "callBluetoothA2dpDisconnect exception");
                    }
                    // Set even when the invoke threw.
                    needsReconnect = true;
                }
            }
        }
        return flag;
    }

    public final void onReceive(Context context, Intent intent) {

        Bundle bundle = intent.getExtras();
        if(bundle != null)
        {
            // Bundle.getInt returns 0 when the key is absent, and 0 equals STATE_DISCONNECTED.
            int state = bundle.getInt(BluetoothProfile.EXTRA_STATE);
            SafeLog.info(RmsService.TAG, "A2DP connection state changed...state = " + state);
            
            // Every CONNECTED broadcast first drops the record and refreshes the route; only the
            // first one while pendingConnect is false, and only during a call, disconnects.
            // Example: a headset connects mid-call, disconnectDevices() records it and sets
            // needsReconnect; its DISCONNECTED broadcast then takes the branch below.
            if(state == BluetoothProfile.STATE_CONNECTED)
            {
                clearDevices();
                
                if(!pendingConnect)
                {
                    pendingConnect = true;

                    if(service.callStateManager.isCalling())
                    {
                        disconnectDevices();
                    }
                }
            }
            else if(state == BluetoothProfile.STATE_DISCONNECTED)
            {
                // The flag is consumed once, and the recorded list is kept for unregister(). A
                // host without channel 3 and with "audio" enabled asks for the AUDIORX channel
                // instead; any other disconnect drops the record.
                if(needsReconnect)
                {
                    needsReconnect = false;
                    
                    if(service.isServiceHost() && 
                            !service.isChannelConnected((short) 3) && 
                            service.isFeatureEnabled("audio"))
                    {
                        service.requestChannel("AUDIORX");
                    }  
                }
                else
                {
                    clearDevices();
                }
            }
        }
    }
}
