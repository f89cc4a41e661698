package com.priralio.rms;

import com.priralio.rms.message.InviteMessage;
import com.priralio.rms.message.ResultMessages;

import org.json.JSONObject;

/**
 * Base for the per-mode listeners. The concrete mode is chosen once from the service's agent flag.
 */
public abstract class ServiceMode implements RmsListener {

    static RmsService service;

    /**
     * The service is kept in a static field shared by every mode instance, so the last call to
     * create decides which service all modes use.
     */
    static ServiceMode create(RmsService service) {
        ServiceMode.service = service;
        return (service.isAgentMode() ? new AgentModeListener() : new ClientServiceMode());
    }
    
    /**
     * Builds a result object holding the code and its message text. Returns null if building
     * fails, so callers must handle null.
     */
    static JSONObject buildResultJson(int rescode) {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("rescode", rescode);
            json.put("resdesc", ResultMessages.getMessage(rescode));
            
        }
        catch (Exception e) {
            SafeLog.error("RMS", e.getMessage());
            json = null;
        }

        return json;    
    }
    
    abstract void onUserAccepted(String message);
    
    abstract void onAccepted(String message);
    
    abstract void onChannelRequesting(String message);
    
    abstract void onInputCancelled(String message);
    
    abstract void onInputStopped(String message);
    
    abstract void onInputAccepted(String message);
    
    abstract void onSessionClosed(String message);
    
    abstract void onUserDisconnected(String message);
    
    abstract void onInputRequested(String message);
    
    abstract void onChangeChannel(String message);
    
    abstract void onPaused(String message);
    
    abstract void onDelChannelToChange(String message);
    
    abstract void onRejected(String message);
    
    abstract void onBusy(String message);
    
    abstract void onSendMessage(String message);
    
    abstract void onStopChannel(String key, String value);
    
    abstract void onInvited(InviteMessage inviteMessage);
    
    abstract void onNeedReconnect(SessionEvent event);

    
    abstract void onConnected();
    
    abstract void onDisconnected();
    
    abstract void onInputRejected();
    
    abstract void onInputRequesting();
    
    abstract void onInputBusy();

    abstract void cleanup();
    
    abstract boolean isPrivacyOn();
    
    abstract void onError(int code);
    
    abstract void onDisconnectedByError(int state);
    
    abstract void onRmsEnabled(boolean flag);
    
    abstract void onIconSelected(boolean muted);
    
    abstract void onResumed(boolean enabled);
    
    abstract void onAddChannel(boolean flag, String key, String value);
    
    abstract void onAcceptedChannel(boolean enabled, String key, String value);
    
}
