/*
 * Pauses the session when an SMS or MMS arrives. register() listens for SMS_RECEIVED and for WAP
 * pushes of the MMS MIME type, and unregister() removes them once. Both filters are registered for
 * service.smsReceiver, which unregister() also removes.
 */
package com.priralio.rms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;

final class SmsReceiver extends BroadcastReceiver {

    final RmsService service;
    
    boolean registered = false;
	
    SmsReceiver(RmsService service) {
        this.service = service;
    }
    
    final void register() {
        registered = true;
        service.registerReceiver(service.smsReceiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
        IntentFilter filter = new IntentFilter(Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION);
        try {
            // An invalid MIME type is only logged, and the WAP filter is still registered without
            // that type.
            filter.addDataType("application/vnd.wap.mms-message");
        }
        catch(IntentFilter.MalformedMimeTypeException e) {
            SafeLog.error(RmsService.TAG, "MalformedMimeTypeException exception");
        }
        service.registerReceiver(service.smsReceiver, filter);
    }

    final void unregister() {
        if(registered) {
            registered = false;
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; any such exception is logged and ignored.
                service.unregisterReceiver(service.smsReceiver);
            }
            catch(Exception e) {
                SafeLog.error(RmsService.TAG, e.getMessage());
            }
        }
    }
    
    public final void onReceive(Context context, Intent intent) {          
        SafeLog.info(RmsService.TAG, "receive : SMS or MMS, isPrivacyOn:" + service.serviceMode.isPrivacyOn());
        // A pause is requested only while connected with privacy on, not already paused, and with
        // channel 5 or 10 connected; otherwise the message is just logged.
        if (service.isConnected() && service.serviceMode.isPrivacyOn()) {
            if (!service.isPaused()) {
                if (service.isChannelConnected((short) 5) || service.isChannelConnected((short) 10))
                {
                    service.requestPause(RmsService.PAUSE_REASON_MESSAGE, "message");
                }
            }
        }
    }
}
