/*
 * Maps phone call events onto the shared service: it records the call number, tears down a running
 * session when the call ends or another call interferes, and polls once a second to start a
 * session when a suitable call begins on an eligible network. checkAvailable links the two sides:
 * onVolteEnabled clears it to begin polling, postCheck keeps running while it stays false, and
 * onCallEnded sets it back to true to stop the loop.
 */
package com.priralio.rms;

import com.priralio.rms.message.Device;

import java.util.ArrayList;
import java.util.List;

final class DefaultCallStateManager extends CallStateManager {
    /**
     * Lets postCheck be scheduled once per call. Set back to true when a call ends, which ends the
     * polling, false once polling starts or on a host group call.
     */
    boolean checkAvailable = true;

    @Override
    final void onOffhook() {
    }

    @Override
    final void onMultipleCalls(ArrayList numbers) {
    }

    @Override
    final void onCallEnded() {
        logState("onCallEnded");
        // homeTimer is released on every call end, whether or not a call was being tracked.
        if (this.service.homeTimer != null) {
            this.service.homeTimer.release();
        }
        if (this.calling) {
            this.service.closeRmsAlertDialog();
            if (this.service.isConnected()) {
                // A remote end shows the noRms message; otherwise the call-ended message is shown
                // only when the calling flag read through service.callStateManager is false.
                if (this.service.callInfo.remoteEnded) {
                    this.service.showMessage(R.string.alertDlg_msg_noRms);
                } else if (!this.service.callStateManager.calling) {
                    this.service.showMessage(R.string.alertDlg_msg_callEnded);
                }
                this.service.sendError(0);
                this.service.closeAllConnection();
            }
            // Checked again after closeAllConnection, so the state is reset both when the
            // connection ended above and when it was never up.
            if (!this.service.isConnected()) {
                this.service.resetState();
            }
            // The number is kept in lastCallNumber so that onCallTypeChanged can restore it if the
            // call continues as a voice call.
            this.service.lastCallNumber = this.service.callNumber;
            this.service.callNumber = null;
            this.checkAvailable = true;
            return;
        }
        logState("onCallEnded...ignore");
        if (!this.service.isConnected()) {
            this.service.resetState();
        }
    }

    @Override
    final void onCallTypeChanged(boolean videoCall) {
        // On a change from video to voice, a cleared callNumber is restored from lastCallNumber
        // before the network check; group calls are skipped.
        if (isVideoCall() && !videoCall) {
            if (!this.groupCall) {
                if (this.service.callNumber == null) {
                    this.service.callNumber = this.service.lastCallNumber;
                }
                onVolteEnabled();
            }
        } else if (this.callType == CallType.VOICE && videoCall) {
            if (this.canSwitchToVoiceCall) {
                if (this.service.isConnected()) {
                    this.service.switchToVoiceCall();
                }
            } else {
                onCallEnded();
            }
        }
    }

    @Override
    final void onCallStarted() {
        // Group calls never start polling, and a video call starts it only when it can switch to
        // voice.
        if ((!isVideoCall() || this.canSwitchToVoiceCall) && !this.groupCall) {
            onVolteEnabled();
        }
    }

    @Override
    final void onVolteEnabled() {
        this.service.networkReceiver.updateNetworkState();
        logState("onCallStart..isWifiConnected=" + this.service.isWifiConnected() + ", NetType=" + this.service.networkReceiver.getNetworkType() + "+ roaming=" + this.service.isRoaming() + ", needCheckAvailable=" + this.checkAvailable);
        // Polls only on Wi-Fi, or on network type 3 while not roaming, and only while
        // checkAvailable is still true, so a second start during the same call does nothing.
        if ((this.service.isWifiConnected() || (this.service.networkReceiver.getNetworkType() == 3 && !this.service.isRoaming())) && this.checkAvailable) {
            DeviceProfile.isFoldable();
            // Cleared before postCheck because the posted task returns at once while
            // checkAvailable is true.
            this.checkAvailable = false;
            postCheck();
        }
    }

    @Override
    final void onIncomingCall(String incomingNumber) {
        // For an incoming call during a tracked call, a connected session is stopped with error
        // 301. The current number (if a connection is available) and the new number are sent
        // together in one UDM_MULTIPLE_CALL request, which is skipped when neither is present.
        if (this.calling) {
            if (this.service.isConnected()) {
                this.service.notifier.stopForegroundNotification();
                this.service.sendError(301);
                this.service.disconnect();
            }
            List devices = new ArrayList();
            if (this.service.isConnectionAvailable() && this.number != null) {
                devices.add(new Device(this.number));
            }
            if (incomingNumber != null) {
                devices.add(new Device(incomingNumber));
            }
            if (!devices.isEmpty()) {
                this.service.rmsServer.sendRequest(devices, "noti", "UDM_MULTIPLE_CALL");
            }
            onCallEnded();
        } else if (incomingNumber != null) {
            this.service.callNumber = incomingNumber;
            logState("incoming call number = " + this.service.callNumber + ", name = " + this.service.contactName);
        }
    }

    @Override
    final void onOutgoingCall(String outgoingNumber) {
        logState("outgoing call number = " + outgoingNumber);
        this.service.callNumber = RmsService.normalizeNumber(outgoingNumber);
        logState("outgoing contact name = " + this.service.contactName);
    }

    @Override
    final void onGroupCall() {
        // Only the service host reacts. onCallEnded runs even when no call was tracked, and in
        // that case checkAvailable stays false.
        if (this.service.isServiceHost()) {
            this.checkAvailable = false;
            if (this.calling) {
                if (this.service.isConnected()) {
                    this.service.sendError(301);
                    this.service.disconnect();
                }
                if (this.service.isConnectionAvailable() && this.number != null) {
                    List devices = new ArrayList();
                    devices.add(new Device(this.number));
                    this.service.rmsServer.sendRequest(devices, "noti", "UDM_MULTIPLE_CALL");
                }
            }
            onCallEnded();
        }
    }

    // Retries every second until a session is available, then starts it
    final void postCheck() {
        this.service.handler.postDelayed(new Runnable() {
            public final void run() {
                if (DefaultCallStateManager.this.checkAvailable) {
                    return;
                }
                // A session starts only when pushExpireFlag is set and a session id exists;
                // otherwise the task reposts itself.
                if (RmsApplication.pushExpireFlag && DefaultCallStateManager.this.service.getSessionId() != null) {
                    DefaultCallStateManager.this.service.startSession();
                    DefaultCallStateManager.this.checkAvailable = false;
                    return;
                }
                // There is no retry limit; the loop stops once a session starts or the call ends.
                DefaultCallStateManager.this.postCheck();
            }
        }, 1000);
    }
}
