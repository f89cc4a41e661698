/*
 * Bridges the Bluetooth A2DP profile-proxy callbacks into BluetoothA2dpReceiver. A connected
 * profile service stores its proxy in the receiver's a2dpProxy field, and a disconnect resets that
 * field to null, so the receiver sees null whenever no proxy is bound.
 */
package com.priralio.rms;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;

final class A2dpServiceListener implements BluetoothProfile.ServiceListener {
    
    final BluetoothA2dpReceiver receiver;
    
    A2dpServiceListener(BluetoothA2dpReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void onServiceConnected(int profile, BluetoothProfile proxy) {
        SafeLog.info(RmsService.TAG, "A2dpServiceListener.onServiceConnected");
        receiver.a2dpProxy = (BluetoothA2dp) proxy;
    }

    @Override
    public final void onServiceDisconnected(int profile) {
        SafeLog.info(RmsService.TAG, "A2dpServiceListener.onServiceDisconnected");
        receiver.a2dpProxy = null;
    }
}
