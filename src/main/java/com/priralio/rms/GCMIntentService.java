/*
 * Relays push-registration callbacks from the GCM library to RmsService by starting the service
 * with intents. Registration and unregistration both use the GCM_PUSH action with a pushid extra.
 * onMessage forwards the incoming intent's action and extras unchanged. Errors and deleted-message
 * notices are only logged.
 */
package com.priralio.rms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        // The base class registers with the sender id taken from RmsApplication.
        super(RmsApplication.senderId);
    }
 
    @Override
    protected final void onRegistered(Context context, String registrationId) {
        Log.d("RMS", "GCMIntentService.onRegistered push_id:"+registrationId);
        Intent intent = new Intent(context, RmsService.class);
        intent.setAction("com.priralio.rms.GCM_PUSH");
        intent.putExtra("pushid", registrationId);
        context.startService(intent);
    }
 
    @Override
    protected final void onUnregistered(Context context, String registrationId) {
    	Log.d("RMS", "GCMIntentService.onUnregistered push_id:"+registrationId);
        Intent intent = new Intent(context, RmsService.class);
        intent.setAction("com.priralio.rms.GCM_PUSH");
        // Uses the same action as onRegistered, but with an empty pushid extra in place of an id.
        intent.putExtra("pushid", "");
        context.startService(intent);
    }
 
    @Override
    protected final void onMessage(Context context, Intent pushIntent) {
    	Log.d("RMS", "GCMIntentService.onMessage");
        
        Intent intent = new Intent(context, RmsService.class); // Will pass the push message to the service through the intent
        intent.setAction(pushIntent.getAction()); 
        Bundle pushMsg = pushIntent.getExtras();
        // Extras are copied only when present; the action is passed on even without them.
        if (pushMsg != null) {
            intent.putExtras(pushMsg);
        }
        context.startService(intent);        
    }

    @Override
    protected final void onError(Context context, String errorId) {
        Log.d("RMS", "GCMIntentService.onError("+context +", "+errorId+")");
    }
    
    @Override
    protected final boolean onRecoverableError(Context context, String errorId) {
    	Log.d("RMS", "GCMIntentService.onRecoverableError(.., "+errorId+")");
        // Returns the base class's answer, which decides whether the library retries.
        return super.onRecoverableError(context, errorId);
    }
    
    @Override
    protected final void onDeletedMessages(Context context, int total) {
        Log.d("RMS", "GCMIntentService.onDeletedMessages(.., "+total+")");
        super.onDeletedMessages(context, total);
    }
    
}
