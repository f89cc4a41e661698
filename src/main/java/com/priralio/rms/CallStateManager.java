/*
 * Tracks the phone call lifecycle from telephony broadcast intents and turns state changes into
 * calls on abstract hooks that a subclass implements. Each handle method reads one intent and
 * updates the shared flags: calling, ringing, call type, group and multiple call, and number. It
 * fires a hook only on specific transitions, such as the first off-hook or a rising VoLTE flag.
 * create must run before handleOutgoingCall, handleCallStateChange or reset, because they
 * dereference the static service that create sets. An idle state calls reset, which fires
 * onCallEnded and then clears the per-call fields and the service state.
 */
package com.priralio.rms;

import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.ArrayList;

abstract class CallStateManager {
    boolean calling = false;
    CallType callType = CallType.UNKNOWN;
    boolean canSwitchToVoiceCall = false;
    /**
     * False when the call began while the service was in mirror chat mode, and off-hook, idle,
     * call type and VoLTE intents are then ignored. reset does not restore it, so it stays false
     * until the next outgoing or ringing intent recomputes it.
     */
    boolean enableCallMode = true;
    boolean groupCall = false;
    boolean multipleCall = false;
    boolean ringing = false;
    /**
     * Shared by all instances and set by create; null until create has run.
     */
    protected static RmsService service = null;
    protected static boolean initialized = false;
    String number = null;
    boolean callRequested = false;
    boolean connectionAvailable = false;

    abstract void onCallStarted();

    abstract void onOutgoingCall(String outgoingNumber);

    abstract void onIncomingCall(String incomingNumber);

    abstract void onMultipleCalls(ArrayList<String> numbers);

    abstract void onCallTypeChanged(boolean videoCall);

    abstract void onVolteEnabled();

    abstract void onCallEnded();

    abstract void onOffhook();

    abstract void onGroupCall();

    /**
     * Reuses the manager the service already holds when its kind matches the agent mode
     * (CallStateHandler for agent mode), else builds a new one. For example, agent mode on while a
     * DefaultCallStateManager is held gives a fresh CallStateHandler. The result is returned, not
     * stored on the service here.
     */
    static CallStateManager create(RmsService rmsService) {
        CallStateManager callStateManager;
        service = rmsService;
        callStateManager = service.callStateManager;
        boolean agentMode = rmsService.isAgentMode();
        boolean withAgent = callStateManager != null && callStateManager instanceof CallStateHandler;
        if (callStateManager == null || agentMode != withAgent) {
            SafeLog.info("RMS", "CallStateManager:create) agentMode: " + agentMode);
            if (agentMode) {
                callStateManager = new CallStateHandler();
            } else {
                callStateManager = new DefaultCallStateManager();
            }
        }
        return callStateManager;
    }

    /**
     * Fires onGroupCall only on the false-to-true edge, so repeated group signals during one call
     * notify once; the hook runs before the field changes.
     */
    private void setGroupCall(boolean groupcall) {
        if (!this.groupCall && groupcall) {
            onGroupCall();
        }
        this.groupCall = groupcall;
    }

    protected static void logState(String logMessage) {
        SafeLog.debug("RMS", "CallStateManager : " + logMessage);
    }

    final void handleOutgoingCall(Intent intent) {
        // Recomputed on every outgoing call so that a call started during mirror chat is ignored
        // by the later state handlers.
        enableCallMode = !service.isMirrorChatMode();
        if (service.isMirrorChatMode()) {
            service.stopMirrorChat(true);
        } else if (intent.hasExtra("android.phone.extra.ALREADY_CALLED")
                && intent.getBooleanExtra("android.phone.extra.ALREADY_CALLED", false)
                && (!intent.hasExtra("com.priralio.ltecall.extra.real_new_outgoing_call")
                || !intent.getBooleanExtra("com.priralio.ltecall.extra.real_new_outgoing_call", false))) {
            // A redial marked as already called is ignored unless it also carries the
            // real-new-outgoing-call flag set to true.
            return;
        } else {
            boolean isgroupcall = false;
            // The first extra key is preferred and the second is read only when the first is
            // absent; with neither, the call counts as not grouped.
            if (intent.hasExtra("com.priralio.ltecall.extra.IS_GROUPCALL")) {
                isgroupcall = intent.getBooleanExtra("com.priralio.ltecall.extra.IS_GROUPCALL", false);
            } else if (intent.hasExtra("com.lge.ltecall.extra.IS_GROUPCALL")) {
                isgroupcall = intent.getBooleanExtra("com.lge.ltecall.extra.IS_GROUPCALL", false);
            }
            setGroupCall(isgroupcall);
            logState("outgoing call groupcall = " + isgroupcall);
            String outgoingNumber = RmsService.normalizeNumber(intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
            // A second outgoing call while one is active is treated as a group call, and the
            // stored number and onOutgoingCall are left untouched.
            if (calling && !isgroupcall) {
                setGroupCall(true);
            } else {
                this.number = outgoingNumber;
                onOutgoingCall(outgoingNumber);
            }
            logState(toString());
        }
    }

    final void handleCallStateChange(Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        String incomingNumber = RmsService.normalizeNumber(intent
                .getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
        if (state != null) {
            // Ringing during mirror chat stops mirror chat and returns before any flag changes or
            // the final log; otherwise ringing while already calling marks a multiple call.
            if (state.compareTo(TelephonyManager.EXTRA_STATE_RINGING) == 0) {
                enableCallMode = !service.isMirrorChatMode();
                if (service.isMirrorChatMode()) {
                    service.stopMirrorChat(true);
                    return;
                }
                ringing = true;
                if (calling) {
                    multipleCall = true;
                }
                if (service.isRmsSketchVisible() && !service.isRmsSketchIconMode()) {
                    service.shrinkSketch(true);
                }
                // onIncomingCall runs before number is stored, so getNumber() inside the hook
                // still returns the previous number.
                onIncomingCall(incomingNumber);
                this.number = incomingNumber;
            } else if (state.compareTo(TelephonyManager.EXTRA_STATE_OFFHOOK) == 0) {
                if (!enableCallMode) {
                    return;
                }
                // Only the first off-hook of a call sets calling, clears callRequested and fires
                // onCallStarted; later off-hooks only fire onOffhook.
                if (calling) {
                    logState("was calling already, so ignore offhook event.");
                    onOffhook();
                } else {
                    calling = true;
                    callRequested = false;
                    onCallStarted();
                }
            } else if (state.compareTo(TelephonyManager.EXTRA_STATE_IDLE) == 0) {
                if (!enableCallMode) {
                    return;
                }
                // Idle ends the call whatever the previous state was; a state value matching none
                // of the three only logs.
                reset();
            }
        }
        logState("onStartCommand state = " + state + ", incoming_number = " + incomingNumber);
        logState(toString());
    }

    final void handleCallType(Intent intent) {
        if (enableCallMode) {
            // Only the exact service type "VT" counts as video; a missing extra gives voice.
            boolean isVideoCall = "VT".equals(intent.getStringExtra("svcType"));
            int prevstate = intent.getIntExtra("state", 0);
            logState(String.format("videocall=%b, state=%d", isVideoCall, prevstate));
            // A missing or zero state extra leaves the call type unchanged. The hook runs before
            // callType is updated, so isVideoCall() inside it still gives the old type. For
            // example, state 1 with "VT" during a voice call fires onCallTypeChanged(true), then
            // callType becomes VIDEO.
            if (prevstate != 0) {
                if (calling) {
                    onCallTypeChanged(isVideoCall);
                }
                callType = isVideoCall ? CallType.VIDEO : CallType.VOICE;
            }
            logState(toString());
        }
    }

    final void handleVolteState(Intent intent) {
        if (enableCallMode) {
            boolean isgroup = false;

            if (intent.hasExtra("com.priralio.ltecall.extra.IS_GROUPCALL")) {
                isgroup = intent
                        .getBooleanExtra("com.priralio.ltecall.extra.IS_GROUPCALL", false);
            } else if (intent.hasExtra("com.lge.ltecall.extra.IS_GROUPCALL")) {
                isgroup = intent.getBooleanExtra("com.lge.ltecall.extra.IS_GROUPCALL", false);
            }

            // Group status is only raised here, never cleared; clearing happens in reset.
            if (isgroup) {
                setGroupCall(isgroup);
            }

            boolean previousState = canSwitchToVoiceCall;
            boolean volteState = false;
            // As with the group flag, the first key wins and absence of both means false.
            if (intent.hasExtra("com.priralio.ltecall.videocall.extra.IsEnableVoLTE"))
                volteState = intent.getBooleanExtra("com.priralio.ltecall.videocall.extra.IsEnableVoLTE", false);
            else if (intent.hasExtra("com.lge.ltecall.videocall.extra.IsEnableVoLTE"))
                volteState = intent.getBooleanExtra("com.lge.ltecall.videocall.extra.IsEnableVoLTE", false);

            // Fires only on the rising edge during an active video call: with the flag previously
            // false, an intent carrying true while calling a VIDEO call fires once, and a repeat
            // intent with true does not.
            if (!previousState && volteState && calling && isVideoCall()) {
                onVolteEnabled();
            }
            canSwitchToVoiceCall = volteState;
            logState(toString());
        }
    }

    final String getNumber() {
        return number;
    }

    /**
     * Cleared again when the first off-hook starts a call, and on reset.
     */
    final void markCallRequested() {
        callRequested = true;
    }

    final boolean isCallRequested() {
        return callRequested;
    }

    final void reset() {
        // The hook runs first, so a subclass still sees the ended call's number, type and flags;
        // enableCallMode is not reset here.
        onCallEnded();
        ringing = false;
        calling = false;
        callType = CallType.UNKNOWN;
        groupCall = false;
        multipleCall = false;
        canSwitchToVoiceCall = false;
        connectionAvailable = false;
        number = null;
        service.resetState();
        callRequested = false;
    }

    final boolean isRinging() {
        return ringing;
    }

    final boolean isCalling() {
        return calling;
    }

    final boolean isVideoCall() {
        return callType == CallType.VIDEO;
    }

    final boolean isMultipleOrGroup() {
        return groupCall || multipleCall;
    }

    final void markMultipleCall() {
        multipleCall = true;
    }

    final boolean isConnectionAvailable() {
        return connectionAvailable;
    }

    final void setConnectionAvailable() {
        connectionAvailable = true;
    }

    @Override
    public String toString() {
        return "CallStateManager [mRinging=" + ringing + ", mCalling=" + calling + ", mCallType="
                + callType + ", mGroupCall=" + groupCall + ", mMultipleCall=" + multipleCall
                + ", mCanSwitchToVoiceCall=" + canSwitchToVoiceCall
                + ", mConnectionAvailable=" + connectionAvailable
                + ", mEnableCallMode=" + enableCallMode + "]";
    }


}
