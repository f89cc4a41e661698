/*
 * Reacts to session events for the shared service held by the ServiceMode base, mostly by opening
 * or closing alert dialogs, showing messages and notifications, or forwarding statuses. Incoming
 * invites are screened against the phone call state and either rejected or turned into an accept
 * prompt. Selecting the icon either brings an existing session's screens forward or runs a chain
 * of checks before starting a new connection. Several callbacks only log.
 */
package com.priralio.rms;

import com.priralio.rms.launcher.RmsMode;
import com.priralio.rms.message.InviteMessage;

final class ClientServiceMode extends ServiceMode {
    @Override
    final void onConnected() {
        SafeLog.info("RMS", "NoAgentMode::onConnected");
        // Only the non-host side announces acceptance; the host sends nothing here.
        if (!this.service.isServiceHost()) {
            this.service.sendRequest("ACCEPTED REQ");
        }
    }

    @Override
    final boolean isPrivacyOn() {
        return this.service.callInfo.acceptedFlag;
    }

    @Override
    final void onDisconnectedByError(int code) {
        // True only when the service is not peer-to-peer and the code is 4002, and then no
        // fallback message is shown; for example, 4002 in p2p mode still ends in the noRms
        // message.
        boolean isP2p = !this.service.isP2p() && code == 4002;
        SafeLog.info("RMS", "NoAgentMode::onDisconnectedByError: (p2p:" + isP2p + ", " + code + ")");
        // Posted to the handler rather than called directly, so the dialog closes when the handler
        // runs the task, possibly after the message below is shown.
        this.service.getHandler().post(new Runnable() {
            public final void run() {
                ClientServiceMode.this.service.closeRmsAlertDialog();
            }
        });
        // Codes 301 and 3401 get their own messages before the isP2p check, so they are shown in
        // either mode.
        if (code == 301) {
            this.service.showMessage(R.string.alertDlg_msg_multi_call);
        } else if (code == 3401) {
            this.service.showMessage(R.string.alertDlg_msg_rejected);
        } else if (!isP2p) {
            this.service.showMessage(R.string.alertDlg_msg_noRms);
        }
    }

    @Override
    final void onNeedReconnect(SessionEvent event) {
        this.service.showAlertDialog(event, null);
    }

    @Override
    final void onStopChannel(String channel, String target) {
        SafeLog.info("RMS", "NoAgentMode::onStopChannel");
        String message = null;
        // A compareTo result of 0 means an exact match; any other channel name leaves message null
        // and nothing is shown, and a null channel throws.
        if (channel.compareTo("SKETCH") == 0) {
            message = this.service.getString(R.string.alertDlg_msg_stopped_sketch);
        } else if (channel.compareTo("AUDIORX") == 0) {
            message = this.service.getString(R.string.alertDlg_msg_stopped_audiorx);
        } else if (channel.compareTo("VIDEORX") == 0) {
            message = this.service.getString(R.string.alertDlg_msg_stopped_videorx);
        } else if (channel.compareTo("CAMERARX") == 0) {
            message = this.service.getString(R.string.alertDlg_msg_stopped_camerarx);
        }
        if (message != null) {
            this.service.showMessage(message);
        }
    }

    @Override
    final void onError(int code) {
        // The code is not shown locally; it is reported through sendStatus as a SHARE ERROR
        // status, with the JSON built by the base class's buildResultJson.
        this.service.sendStatus("SHARE", "ERROR", buildResultJson(code));
    }

    @Override
    final void onInputStopped(String targetId) {
        this.service.showMessage(String.format(this.service.getString(R.string.alertDlg_msg_stopped_input), new Object[]{this.service.getRemoteDeviceName()}), 0);
    }

    @Override
    final void onPaused(String reason) {
        SafeLog.info("RMS", "NoAgentMode::onPaused");
        // Pauses for any other reason are not announced. Host and client use different strings and
        // different second arguments to showMessage, and the client string is given the mode name
        // twice.
        if ("remote".equals(reason)) {
            if (this.service.isServiceHost()) {
                this.service.showMessage(String.format(this.service.getString(R.string.toast_paused_by_peer), new Object[]{this.service.getRemoteDeviceName(), this.service.getCurrentRmsServiceModeName()}), 0);
            } else {
                this.service.showMessage(String.format(this.service.getString(R.string.toast_paused_by_peer_client), new Object[]{this.service.getRemoteDeviceName(), this.service.getCurrentRmsServiceModeName(), this.service.getCurrentRmsServiceModeName()}), 1);
            }
        }
    }

    @Override
    final void onDelChannelToChange(String channel) {
        SafeLog.info("RMS", "NoAgentMode::onDelChannelToChange");
    }

    @Override
    final void onInputBusy() {
        this.service.closeRmsAlertDialog();
        this.service.showMessage(this.service.getString(R.string.alertDlg_msg_busy_inputrx));
    }

    @Override
    final void onInputCancelled(String targetId) {
        this.service.closeRmsAlertDialog();
    }

    @Override
    final void onUserAccepted(String targetId) {
        SafeLog.info("RMS", "NoAgentMode::onUserAccepted");
    }

    @Override
    final void onUserDisconnected(String targetId) {
        SafeLog.info("RMS", "NoAgentMode::onUserDisconnected");
    }

    @Override
    final void onAccepted(String targetId) {
        SafeLog.info("RMS", "NoAgentMode::onAccepted");
        this.service.getHandler().post(new Runnable() {
            public final void run() {
                ClientServiceMode.this.service.closeRmsAlertDialog();
            }
        });
    }

    @Override
    final void onRejected(String targetId) {
        SafeLog.info("RMS", "NoAgentMode::onRejected");
    }

    @Override
    final void onDisconnected() {
        SafeLog.info("RMS", "NoAgentMode::onDisconnected");
        this.service.closeRmsAlertDialog();
        this.service.showMessage(R.string.alertDlg_msg_noRms);
    }

    @Override
    final void onBusy(String targetId) {
        SafeLog.info("RMS", "NoAgentMode::onBusy");
    }

    @Override
    final void onInputRequesting() {
        this.service.showAlertDialog(SessionEvent.CHANNEL_REQUESTING, "INPUTRX");
    }

    @Override
    final void onInputRequested(String targetId) {
        this.service.showNotification(this.service.callInfo.title, this.service.callInfo.message);
        this.service.showAlertDialog(SessionEvent.CHANNEL_ACCEPT, "INPUTRX");
    }

    @Override
    final void onAddChannel(boolean add, String channel, String target) {
        // A removal only closes whatever alert is open.
        if (add) {
            this.service.showAlertDialog(SessionEvent.ADD_CHANNEL, channel);
        } else {
            this.service.closeRmsAlertDialog();
        }
    }

    @Override
    final void onAcceptedChannel(boolean accepted, String channel, String target) {
        SafeLog.info("RMS", "NoAgentMode::onAcceptedChannel");
        // On rejection the dialog switches to the rejected state for that channel instead of
        // closing.
        if (accepted) {
            this.service.closeRmsAlertDialog();
        } else {
            this.service.showAlertDialog(SessionEvent.CHANNEL_REJECTED, channel);
        }
    }

    @Override
    final void onInputRejected() {
        this.service.showAlertDialog(SessionEvent.CHANNEL_REJECTED, "INPUTRX");
    }

    @Override
    final void onSendMessage(String json) {
        SafeLog.info("RMS", "NoAgentMode::onSendMessage");
    }

    @Override
    final void cleanup() {
        this.service.homeTimer.cancel();
    }

    @Override
    final void onRmsEnabled(boolean enabled) {
        SafeLog.info("RMS", "NoAgentMode::onRmsEnabled");
        // Both conditions must hold; nextCheckVersionTime is cleared to 0 before the check intent
        // is registered with the own number.
        if (((RmsApplication) this.service.getApplication()).isVersionCheckDue() && this.service.isPushRequired()) {
            RmsApplication.nextCheckVersionTime = 0;
            RmsApplication.registerCheckVersionIntent(this.service.getOwnNumber());
        }
    }

    @Override
    final void onSessionClosed(String sessionId) {
        // Ignores any other session. A null sessionId throws.
        if (sessionId.equals(this.service.getSessionId())) {
            this.service.disconnect();
        }
    }

    @Override
    final void onIconSelected(boolean openLauncher) {
        SafeLog.info("RMS", "NoAgentMode::onIconSelected");
        // The connected path never starts a connection; it only brings existing screens forward or
        // opens the launcher.
        if (this.service.isConnected()) {
            if (this.service.isServiceHost()) {
                // A host whose RMS link is not up ignores the tap.
                if (!this.service.isRmsConnected()) {
                    return;
                }
            } else if (this.service.hasVideoDecoderActivity()) {
                // If the decoder screen is already on top, finishing a settings activity consumes
                // the tap, and if none was finished, control falls through to the launcher. If the
                // decoder screen is not on top, it is brought forward and nothing else happens.
                if (this.service.isVideoDecoderActivityTop()) {
                    if (this.service.finishSettingsActivity()) {
                        return;
                    }
                } else {
                    this.service.moveVideoDecoderActivityToFront();
                    return;
                }
            }
            if (!openLauncher) {
                return;
            }
            // Theme type 1 opens the launcher in EASYMODE, and any other value opens it in HOME.
            if (this.service.getThemeType() == 1) {
                this.service.launcher.launch(RmsMode.EASYMODE);
            } else {
                this.service.launcher.launch(RmsMode.HOME);
            }
        } else if (this.service.isConnectionAvailable()) {
            // When not connected, a video call first asks the user to switch to voice, and a
            // connection already in progress makes the tap a no-op.
            if (this.service.isVideoCall()) {
                this.service.showAlertDialog(SessionEvent.SWITCH_TO_VOICE_CALL, null);
            } else if (this.service.isConnectionValid()) {
                SafeLog.info("RMS", "connection is ongoing already...ignore touchRmsIcon or statusBarEvent");
            } else {
                this.service.setClientAlert(false);
                this.service.SaveTopAppsState();
                // The checks run left to right and stop at the first that returns true. Any true
                // result leaves the connection unstarted; for example, a pending user agreement
                // keeps the later checks from running at all.
                if (!(this.service.checkUserAgreement() || this.service.checkCloseTopapps() || this.service.checkLTECharge() || this.service.checkViewerAudio())) {
                    this.service.startConnection();
                }
            }
        }
    }

    @Override
    final void onResumed(boolean announce) {
        SafeLog.info("RMS", "NoAgentMode::onResumed");
        if (announce) {
            this.service.showMessage(String.format(this.service.getString(R.string.toast_resumed_by_peer), new Object[]{this.service.getRemoteDeviceName(), this.service.getCurrentRmsServiceModeName()}), 0);
        }
    }

    @Override
    final void onChannelRequesting(String channel) {
        SafeLog.info("RMS", "NoAgentMode::onChannelRequesting");
        // Only these seven channel names open the requesting dialog; any other channel is only
        // logged.
        if (channel.compareTo("VIDEORX") == 0 || channel.compareTo("VIDEOTX") == 0 || channel.compareTo("CAMERARX") == 0 || channel.compareTo("CAMERATX") == 0 || channel.compareTo("INPUTRX") == 0 || channel.compareTo("INPUTTX") == 0 || channel.compareTo("SKETCH") == 0) {
            this.service.showAlertDialog(SessionEvent.CHANNEL_REQUESTING, channel);
        }
    }

    @Override
    final void onInputAccepted(String targetId) {
        this.service.showMessage(String.format(this.service.getString(R.string.alertDlg_msg_accepted_inputrx), new Object[]{this.service.getRemoteDeviceName()}), 0);
    }

    @Override
    final void onInvited(InviteMessage inviteMessage) {
        boolean isCalling = this.service.callStateManager.isCalling();
        boolean isRinging = this.service.callStateManager.isRinging();
        SafeLog.info("RMS", String.format("NoAgentMode::onInvited) CONN_VALID:%s CALLING:%s RINGING:%s", new Object[]{this.service.isConnectionValid() ? "true" : "false", isCalling ? "true" : "false", isRinging ? "true" : "false"}));
        // A pending call request rejects every invite before the connection and call state are
        // considered.
        if (this.service.callStateManager.isCallRequested()) {
            SafeLog.info("RMS", "NoAgentMode::onInvited) reject.. because disableByUser!!");
            this.service.rejectInvite(inviteMessage.getCtn(), true);
        } else if (!this.service.isConnectionValid() && (!isCalling || inviteMessage.getCtn().equals(this.service.callStateManager.getNumber()))) {
            // The remote number is taken from the remoteCtn field, while the comparison above used
            // getCtn().
            this.service.setRemoteCtn(inviteMessage.remoteCtn);
            // the invite's session starts anew and keeps the services the invite offers
            this.service.clientSet.reset();
            this.service.setServices(inviteMessage.options);
            this.service.setClientAlert(true);
            this.service.SaveTopAppsState();
            this.service.showNotification(this.service.callInfo.title, this.service.callInfo.message);
            // When checkLTECharge returns true the accept dialog is not shown here, though the
            // notification above has already been shown.
            if (!this.service.checkLTECharge()) {
                this.service.showAlertDialog(SessionEvent.CHANNEL_ACCEPT, null);
            }
        } else {
            this.service.rejectInvite(inviteMessage.getCtn(), true);
        }
    }

    @Override
    final void onChangeChannel(String json) {
        SafeLog.info("RMS", "NoAgentMode::onChangeChannel");
    }
}
