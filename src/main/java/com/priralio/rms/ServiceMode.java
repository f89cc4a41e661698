/*
 * Abstract base for the service's mode-specific behavior. The service calls create(), which stores
 * it in a static field shared by all subclasses and returns an AgentModeListener in agent mode or
 * a ClientServiceMode otherwise. Subclasses implement the session callbacks declared here,
 * covering invites, channels, input control, pause and resume, errors and reconnection.
 */
package com.priralio.rms;

import com.priralio.rms.message.InviteMessage;
import com.priralio.rms.message.ResultMessages;

import org.json.JSONObject;

public abstract class ServiceMode implements RmsListener {

    /**
     * Static, so each create() replaces the service for every existing instance; it is null before
     * the first create().
     */
    static RmsService service;

    static ServiceMode create(RmsService service) {
        ServiceMode.service = service;
        return (service.isAgentMode() ? new AgentModeListener() : new ClientServiceMode());
    }
    
    /**
     * Builds {"rescode": code, "resdesc": message}; any exception while building is logged and
     * null is returned, so callers must handle null.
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
    
    abstract void onUserAccepted(String targetId);
    
    abstract void onAccepted(String targetId);
    
    abstract void onChannelRequesting(String channel);
    
    abstract void onInputCancelled(String targetId);
    
    abstract void onInputStopped(String targetId);
    
    abstract void onInputAccepted(String targetId);
    
    abstract void onSessionClosed(String sessionId);
    
    abstract void onUserDisconnected(String targetId);
    
    abstract void onInputRequested(String targetId);
    
    abstract void onChangeChannel(String json);
    
    abstract void onPaused(String reason);
    
    abstract void onDelChannelToChange(String channel);
    
    abstract void onRejected(String targetId);
    
    abstract void onBusy(String targetId);
    
    abstract void onSendMessage(String json);
    
    abstract void onStopChannel(String channel, String target);
    
    abstract void onInvited(InviteMessage inviteMessage);
    
    /**
     * Receives the event chosen by ReconnectTask, which never passes UNKNOWN.
     */
    abstract void onNeedReconnect(SessionEvent event);

    
    abstract void onConnected();
    
    abstract void onDisconnected();
    
    abstract void onInputRejected();
    
    abstract void onInputRequesting();
    
    abstract void onInputBusy();

    abstract void cleanup();
    
    /**
     * SmsReceiver consults this to decide whether an incoming message pauses the session.
     */
    abstract boolean isPrivacyOn();
    
    abstract void onError(int code);
    
    abstract void onDisconnectedByError(int code);
    
    abstract void onRmsEnabled(boolean enabled);
    
    abstract void onIconSelected(boolean openLauncher);
    
    abstract void onResumed(boolean announce);
    
    abstract void onAddChannel(boolean add, String channel, String target);
    
    abstract void onAcceptedChannel(boolean accepted, String channel, String target);
    
}
