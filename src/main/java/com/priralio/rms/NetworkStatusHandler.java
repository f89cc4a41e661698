/*
 * Handler that, on message 1, refreshes the receiver's network state and notifies the service only
 * when updateNetworkState returns true; all other message codes are ignored.
 */
package com.priralio.rms;

import android.os.Handler;
import android.os.Message;

final class NetworkStatusHandler extends Handler {
    final NetworkStatusReceiver receiver;

    NetworkStatusHandler(NetworkStatusReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 1:
                if (this.receiver.updateNetworkState()) {
                    this.receiver.service.onNetworkStateChanged();
                    return;
                }
                return;
            default:
                return;
        }
    }
}
