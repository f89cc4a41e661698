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
    
    abstract void onUpdate(String message);
    
    abstract void onNotice(String message);
    
    abstract void onData(String message);
    
    abstract void onEvent(String message);
    
    abstract void onRequest(String message);
    
    abstract void onResponse(String message);
    
    abstract void onMessage(String message);
    
    abstract void onNotify(String message);
    
    abstract void onSignal(String message);
    
    abstract void onInfo(String message);
    
    abstract void onLog(String message);
    
    abstract void onAlert(String message);
    
    abstract void onError(String message);
    
    abstract void onStatus(String message);
    
    abstract void onWarning(String message);
    
    abstract void onMessagePair(String key, String value);
    
    abstract void onConnectionState(InviteMessage inviteMessage);
    
    abstract void onAction(SessionEvent event);

    
    abstract void start();
    
    abstract void stop();
    
    abstract void pause();
    
    abstract void resume();
    
    abstract void reset();

    abstract void cleanup();
    
    abstract boolean isReady();
    
    abstract void setCode(int code);
    
    abstract void setState(int state);
    
    abstract void setFlag(boolean flag);
    
    abstract void setMuted(boolean muted);
    
    abstract void setEnabled(boolean enabled);
    
    abstract void setFlagWithInfo(boolean flag, String key, String value);
    
    abstract void setEnabledWithInfo(boolean enabled, String key, String value);
    
}
