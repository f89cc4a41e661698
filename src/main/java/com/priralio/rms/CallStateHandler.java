/*
 * Reacts to call events while this service is connected as host, closing every connection or
 * requesting a pause when the number involved has no device entry or fails the status check. Call
 * start and off-hook check this.number, ringing checks the incoming number, and a call list checks
 * each entry in turn. Call end, type change, group-call and outgoing events do nothing here.
 */
package com.priralio.rms;

import android.util.Log;

import com.priralio.rms.message.Device;

import java.util.ArrayList;
import java.util.Iterator;

final class CallStateHandler extends CallStateManager {
    @Override // com.priralio.rms.CallStateManager
    final void onVolteEnabled() {
        // A guest or a disconnected service ignores the start of a call.
        if (this.service.isConnected() && this.service.isServiceHost()) {
            Device deviceByCtn = this.service.clientSet.getDeviceByCtn(this.number);
            if (deviceByCtn == null || deviceByCtn.status != "accepted") {
                logState("applyRmsCallState(start) closeAllConnection");
                // The reason is stored before closeAllConnection runs. The off-hook and call-list
                // paths use the same 301.
                this.service.setCloseReason(301);
                this.service.closeAllConnection();
                return;
            }
            logState("onCallStart) already accepted device.. skip disconnect!!");
        }
    }

    @Override // com.priralio.rms.CallStateManager
    final void onCallEnded() {
    }

    @Override // com.priralio.rms.CallStateManager
    final void onCallTypeChanged(boolean videoCall) {
    }

    @Override // com.priralio.rms.CallStateManager
    final void onCallStarted() {
        // Group calls skip this single-number check.
        if (!this.groupCall) {
            onVolteEnabled();
        }
    }

    @Override // com.priralio.rms.CallStateManager
    final void onIncomingCall(String incomingNumber) {
        // Starts true and is cleared only when two conditions hold: the caller has no device
        // passing the accepted check, and the service either lacks a sketch service or has a
        // call-type count other than 1. Example: an unknown caller with hasService("sketch") true
        // and callTypes ["sketch"] keeps this true, so no pause is requested.
        boolean skipPause = true;
        // Nothing happens unless the service is connected, not already paused, hosting and allowed
        // to pause by the pause manager.
        if (this.service.isConnected() && !this.service.isPaused()) {
            if (this.service.isServiceHost()) {
                if (this.service.pauseManager.canPause()) {
                    Device deviceByCtn = this.service.clientSet.getDeviceByCtn(incomingNumber);
                    if ((deviceByCtn == null || deviceByCtn.status != "accepted") && (!this.service.hasService("sketch") || this.service.clientSet.getCallTypeCount() != 1)) {
                        skipPause = false;
                    }
                    if (skipPause) {
                        logState("onRinging) already accepted device.. skip pause!!");
                    } else {
                        logState("applyRmsCallState pause, remote:" + incomingNumber + ", devices:" + this.service.clientSet.clients + ", calling:" + this.calling);
                        this.service.requestPause(RmsService.PAUSE_REASON_CALL, "call");
                    }
                }
            }
        }
    }

    @Override // com.priralio.rms.CallStateManager
    final void onOffhook() {
        if (this.service.isConnected() && this.service.isServiceHost()) {
            Device deviceByCtn = this.service.clientSet.getDeviceByCtn(this.number);
            // Same test as onVolteEnabled, run when the phone goes off-hook, with only the log
            // text differing.
            if (deviceByCtn == null || deviceByCtn.status != "accepted") {
                logState("applyRmsCallState(multi) closeAllConnection");
                this.service.setCloseReason(301);
                this.service.closeAllConnection();
                return;
            }
            logState("onMultipleCall) already accepted device.. skip disconnect!!");
        }
    }

    @Override // com.priralio.rms.CallStateManager
    final void onGroupCall() {
    }

    @Override // com.priralio.rms.CallStateManager
    final void onOutgoingCall(String outgoingNumber) {
    }

    @Override // com.priralio.rms.CallStateManager
    final void onMultipleCalls(ArrayList numbers) {
        // A null list is ignored. Otherwise the first failing entry closes everything and the
        // return ends the loop.
        if (numbers != null) {
            Log.i("RMS", "onCheckGroupCallList: size:" + numbers.size());
            Iterator<String> it = ((ArrayList<String>) numbers).iterator();
            while (it.hasNext()) {
                String next = it.next();
                SafeLog.info("RMS", "onCheckGroupCallList: " + next);
                // Entries of three characters or fewer, such as "123", are logged but never
                // checked. When the service is not a connected host, every entry is only logged.
                if (next.length() <= 3 || !this.service.isConnected() || !this.service.isServiceHost()) {
                    continue;
                }
                Device deviceByCtn = this.service.clientSet.getDeviceByCtn(next);
                // Unlike the single-call paths, host and requested statuses also pass here. Only a
                // missing device or another status closes the connections.
                if (deviceByCtn == null || (deviceByCtn.status != "host" && deviceByCtn.status != "requested" && deviceByCtn.status != "accepted")) {
                    logState("onCheckGroupCallList) closeAllConnection");
                    this.service.setCloseReason(301);
                    this.service.closeAllConnection();
                    return;
                }
            }
        }
    }
}
