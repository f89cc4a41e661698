/*
 * Turns session callbacks into events for the app, sent through the service reference that comes
 * from ServiceMode. Session, channel and state callbacks go out as "SHARE" events and
 * input-control callbacks as "INPUT" events. Payloads come from RmsMessageHandler helpers or from
 * buildResultJson. The accepted, rejected and busy replies, a user disconnect and, on a non-host,
 * onConnected also end the session after the event is sent. isPrivacyOn alone does something else:
 * it reads a privacy flag from a settings content provider.
 */
package com.priralio.rms;

import android.database.Cursor;
import android.net.Uri;

import com.priralio.rms.message.InviteMessage;

import java.util.ArrayList;

import org.json.JSONObject;

final class AgentModeListener extends ServiceMode {
    /**
     * Both stop paths use this helper: onDisconnected passes 0, and onDisconnectedByError passes
     * its error code unless the 4002 case skips it.
     */
    private static void reportStopped(int code) {
        service.sendEventWithData("SHARE", "STOPPED", buildResultJson(code));
    }

    @Override
    final void onConnected() {
        SafeLog.info("RMS", "AgentMode::onConnected");
        // On the host side only the log line above runs. A non-host logs the acceptance and ends
        // the session as soon as it connects.
        if (!service.isServiceHost()) {
            service.logStatus("ACCEPTED REQ");
            service.endSession();
        }
    }

    @Override
    final void onDisconnectedByError(int code) {
        boolean p2p;
        // Error 4002 outside a P2P connection is not reported as a stop
        if (!service.isP2pConnected() && code == 4002) {
            p2p = true;
        } else {
            p2p = false;
        }
        SafeLog.info("RMS", "AgentMode::onDisconnectedByError: (p2p:" + p2p + ", " + code + ")");
        // Example: code 4002 with no P2P connection sets p2p to true, so no STOPPED is sent. Code
        // 4002 during a P2P connection, or any other code, sends STOPPED carrying that code.
        if (!p2p) {
            reportStopped(code);
        }
    }

    @Override
    final void onNeedReconnect(SessionEvent event) {
        // The event argument is not read; only the bare NEEDRECONNECT event is sent.
        service.sendEvent("SHARE", "NEEDRECONNECT");
    }

    @Override
    final void onInvited(InviteMessage msg) {
        // The inviter's number and the offered services, as the non-agent mode records them: an accepted invite's join names it.
        service.setRemoteCtn(msg.remoteCtn);
        service.setServices(msg.options);
        // REQUESTED carries the targets and types built from the invite's devices and options, and
        // is sent after both are stored on the service.
        service.sendEventWithData("SHARE", "REQUESTED", RmsMessageHandler.buildTargetsAndTypes(msg.devices, msg.options));
    }

    /**
     * Session close sends no event in this mode.
     */
    @Override
    final void onSessionClosed(String sessionId) {
    }

    @Override
    final void onStopChannel(String channel, String target) {
        ArrayList<String> channels = new ArrayList<>();
        // Here the channel name is converted through channelFromName before it goes into the
        // payload. onAddChannel and onAcceptedChannel put the name in as given.
        channels.add(RmsService.channelFromName(channel).toString());
        service.sendEventWithData("SHARE", "STOPCHANNEL", RmsMessageHandler.buildTypedPayload(target, channels));
    }

    @Override
    final void onRmsEnabled(boolean enable) {
        String event;
        if (enable) {
            event = "ENABLED";
        } else {
            event = "DISABLED";
        }
        service.sendEvent("SHARE", event);
    }

    @Override
    final void onAddChannel(boolean add, String channel, String target) {
        ArrayList<String> channels = new ArrayList<>();
        channels.add(channel);
        // Both branches send the same target and one-channel payload; only the event name differs.
        if (add) {
            service.sendEventWithData("SHARE", "ADDCHANNEL", RmsMessageHandler.buildTypedPayload(target, channels));
        } else {
            service.sendEventWithData("SHARE", "DELCHANNEL", RmsMessageHandler.buildTypedPayload(target, channels));
        }
    }

    @Override
    final void onDisconnected() {
        // A normal disconnect sends the same STOPPED event as an error stop, with result code 0.
        reportStopped(0);
    }

    @Override
    final void onError(int code) {
        // ERROR uses the same result JSON as STOPPED but leaves the session open.
        service.sendEventWithData("SHARE", "ERROR", buildResultJson(code));
    }

    @Override
    final void onAccepted(String targetId) {
        // The event is sent before the session ends, so it still goes out on the live session. The
        // same order holds in onRejected, onBusy and onUserDisconnected.
        service.sendEventWithData("SHARE", "ACCEPTED", RmsMessageHandler.buildTargetPayload(targetId));
        service.endSession();
    }

    @Override
    final void onResumed(boolean announce) {
        // announce is not read; RESUMED is sent with no data.
        service.sendEvent("SHARE", "RESUMED");
    }

    @Override
    final void onAcceptedChannel(boolean accepted, String channel, String target) {
        ArrayList<String> channels = new ArrayList<>();
        channels.add(channel);
        // The flag chooses only the event name; the payload is the same for both.
        if (accepted) {
            service.sendEventWithData("SHARE", "ACCEPTEDCHANNEL", RmsMessageHandler.buildTypedPayload(target, channels));
        } else {
            service.sendEventWithData("SHARE", "REJECTEDCHANNEL", RmsMessageHandler.buildTypedPayload(target, channels));
        }
    }

    @Override
    final void onInputRejected() {
        service.sendEvent("INPUT", "REJECTED");
    }

    @Override
    final void onRejected(String targetId) {
        service.sendEventWithData("SHARE", "REJECTED", RmsMessageHandler.buildTargetPayload(targetId));
        service.endSession();
    }

    @Override
    final void onIconSelected(boolean openLauncher) {
        // Each activity is brought forward only if it exists and is not already on top, so a call
        // on an activity that is already showing is skipped. openLauncher is not read.
        if (service.cameraActivity != null && !service.isCameraActivityTop()) {
            service.moveCameraActivityToFront();
        }
        if (service.videoDecoderActivity != null && !service.isVideoDecoderActivityTop()) {
            service.moveVideoDecoderActivityToFront();
        }
    }

    @Override
    final void onInputRequesting() {
        service.sendEvent("INPUT", "REQUESTING");
    }

    @Override
    final void onBusy(String targetId) {
        service.sendEventWithData("SHARE", "BUSY", RmsMessageHandler.buildTargetPayload(targetId));
        service.endSession();
    }

    /**
     * This mode holds nothing of its own to release.
     */
    @Override
    final void cleanup() {
    }

    @Override
    final void onInputBusy() {
        service.sendEvent("INPUT", "BUSY");
    }

    /**
     * Cancelled and stopped input both end with the same STOPPED event carrying the target.
     */
    @Override
    final void onInputCancelled(String targetId) {
        // onInputCancelled and onInputStopped send the same INPUT STOPPED event.
        service.sendEventWithData("INPUT", "STOPPED", RmsMessageHandler.buildTargetPayload(targetId));
    }

    @Override
    final void onInputStopped(String targetId) {
        service.sendEventWithData("INPUT", "STOPPED", RmsMessageHandler.buildTargetPayload(targetId));
    }

    /**
     * Reads the "value" column of the "setting_privacy" row. Returns false only for "0" and true
     * for any other value. Any exception returns false: a null cursor, or no matching row leaving
     * privacy null so equals throws.
     */
    @Override
    final boolean isPrivacyOn() {
        String privacy = null;
        try {
            Cursor cursor = service.getContentResolver().query(Uri.parse("content://com.uplus.ipagent.SettingsProvider/system"), new String[]{"value"}, "name=?", new String[]{"setting_privacy"}, null);
            if (cursor.moveToFirst()) {
                // If several rows match, the value of the last row wins.
                do {
                    privacy = cursor.getString(cursor.getColumnIndex("value"));
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            if (privacy.equals("0")) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    final void onInputAccepted(String targetId) {
        service.sendEventWithData("INPUT", "ACCEPTED", RmsMessageHandler.buildTargetPayload(targetId));
    }

    @Override
    final void onInputRequested(String targetId) {
        service.sendEventWithData("INPUT", "REQUESTED", RmsMessageHandler.buildTargetPayload(targetId));
    }

    /**
     * Requesting a channel sends no event in this mode.
     */
    @Override
    final void onChannelRequesting(String channel) {
    }

    @Override
    final void onPaused(String reason) {
        // With a null reason, PAUSED is sent with null data. If put throws, the new but empty
        // object is sent.
        JSONObject extras = null;
        if (reason != null) {
            try {
                extras = new JSONObject();
                extras.put("reason", reason);
            } catch (Exception e) {
            }
        }
        service.sendEventWithData("SHARE", "PAUSED", extras);
    }

    /**
     * Sends ACCEPTED like onAccepted but keeps the session open.
     */
    @Override
    final void onUserAccepted(String targetId) {
        service.sendEventWithData("SHARE", "ACCEPTED", RmsMessageHandler.buildTargetPayload(targetId));
    }

    @Override
    final void onUserDisconnected(String targetId) {
        // Sent before endSession, so it still goes out on the open session.
        service.sendEventWithData("SHARE", "DISCONNECTED", RmsMessageHandler.buildTargetPayload(targetId));
        service.endSession();
    }

    @Override
    final void onDelChannelToChange(String channelName) {
        ArrayList<String> list = new ArrayList<>();
        list.add(channelName);
        // This payload is a type list holding just the one channel name and no target, unlike the
        // other channel events.
        service.sendEventWithData("SHARE", "DELCHANNELTOCHANGE", RmsMessageHandler.buildTypeList(list));
    }

    @Override
    final void onChangeChannel(String jsonStr) {
        // Malformed JSON is logged and no event is sent. onSendMessage behaves the same.
        try {
            service.sendEventWithData("SHARE", "CHANGECHANNEL", new JSONObject(jsonStr));
        } catch (Exception e) {
            SafeLog.error("RMS", SafeLog.getStackTrace(e));
        }
    }

    @Override
    final void onSendMessage(String jsonStr) {
        try {
            service.sendEventWithData("SHARE", "SENDMESSAGE", new JSONObject(jsonStr));
        } catch (Exception e) {
            SafeLog.error("RMS", SafeLog.getStackTrace(e));
        }
    }
}
