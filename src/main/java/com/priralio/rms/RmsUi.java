/*
 * Holds the UI-facing state of an RMS session and reacts to the service's lifecycle callbacks:
 * connect, disconnect, stop, host switch and sketch toggles. Most changes end in refreshUi, which
 * posts RefreshUiTask to the service handler. That task reads these fields when it runs, not when
 * it is posted, so callers set flags before calling. Connection, media and sketch status leave the
 * process two ways: through broadcastRmsStatus as a sticky broadcast, and as a row update to the
 * service content provider.
 */
package com.priralio.rms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.priralio.rms.sketch.SketchController;

final class RmsUi {

    final RmsService service;

    private final boolean enabled;

    boolean videoActive;

    boolean mirrorChatMode;

    /**
     * True between onRmsConnected and onRmsDisconnected. It guards the disconnect path so the
     * status broadcast and notification go out once per connection.
     */
    boolean connected;

    /**
     * Records whether onRmsConnected turned speakerphone on, so a disconnect only turns off what
     * this class turned on.
     */
    boolean speakerOn;

    /**
     * Created lazily and only on the host. Reference counting is off, so one release undoes any
     * number of acquires.
     */
    PowerManager.WakeLock wakeLock; // wake lock for RMS session

    /**
     * -1 means no reason is pending. 0 leads to the disconnected notice and any other value to an
     * error notice. onRmsDisconnected resets it to -1 once handled.
     */
    int disconnectReason;

    /**
     * While true, onSketchShown and onSketchHidden skip their status notifications.
     */
    boolean sketchEnabled;

    /**
     * Full sketch mode. onSketchIconToggle always sets it opposite to sketchIconActive.
     */
    boolean sketchActive;

    boolean sketchIconActive;

    /**
     * When false, RefreshUiTask hides the launcher instead of showing the popup or icon.
     */
    boolean showPopup;

    //시작 기본 상태 
    RmsUi(RmsService service) {
        this.speakerOn = false;
        this.connected = false;
        this.mirrorChatMode = false;
        this.videoActive = false;
        this.enabled = true;
        this.wakeLock = null;
        this.disconnectReason = -1;
        this.sketchEnabled = false;
        this.sketchActive = false;
        this.sketchIconActive = false;
        this.showPopup = true;
        this.service = service;
    }

    /**
     * Each flag is stored as the string "1" or "0". "connected" comes from the field, the rest
     * from the arguments. Nothing is written when there is no resolver.
     */
    private void updateProviderState(boolean videoFlag, boolean audioFlag, boolean sketchFlag, boolean cameraFlag) {
        ContentResolver contentResolver = service.getContentResolver();
        if (contentResolver != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("connected", this.connected ? "1" : "0");
            contentValues.put("sketch", sketchFlag ? "1" : "0");
            contentValues.put("host", service.isServiceHost() ? "1" : "0");
            contentValues.put("video", videoFlag ? "1" : "0");
            contentValues.put("audio", audioFlag ? "1" : "0");
            contentValues.put("camera", cameraFlag ? "1" : "0");
            contentResolver.update(Uri.parse("content://com.priralio.rms/service"), contentValues, null, null);
        }
    }

    static void onDisconnect() {
        Log.d(RmsService.TAG, "RmsUi.onDisconnect");
    }

    /**
     * Gathers the same flags as broadcastRmsStatus but updates only the provider, with no
     * broadcast.
     */
    private void pushProviderState() {
        boolean videoFlag = service.isMediaEnabled("video");
        boolean audioFlag = service.isMediaEnabled("audio");
        boolean sketchFlag = this.sketchActive;
        boolean cameraFlag = service.isMediaEnabled("camera");
        updateProviderState(videoFlag, audioFlag, sketchFlag, cameraFlag);
    }

    /**
     * Refreshes the screen keeper at once, while the launcher's current view is refreshed later on
     * the handler via ViewResetTask.
     */
    private void scheduleUiRefresh() {
        if (service.screenKeeper != null) {
            service.screenKeeper.refresh();
        }
        service.handler.post(new ViewResetTask(this));
    }

    final void refreshUi() {
        // Posted rather than run inline, so the task sees flags set by the caller after this call
        // too, as long as they are set before the handler runs it.
        service.handler.post(new RefreshUiTask(this));
        // the debug console's labels follow the session too, not only its channels
        if (service.activity != null) {
            service.activity.requestRefresh();
        }
    }

    /**
     * Sends the same status codes that onSketchShown and onSketchHidden send. Setting enabled
     * suppresses those later duplicates.
     */
    final void setSketchState(boolean enabled) {
        this.sketchEnabled = enabled;
        if (enabled) {
            service.notifyStatus(3);
        } else {
            service.notifyStatus(4);
        }
    }

    /**
     * Screen saver off, update UI and remember the call and mirror chat state.
     */
    final void onServiceStart() {
        //screen saver off
        if (this.service.screenKeeper != null && (service.callStateManager.isCalling() || service.isConnected())) {
            //screen saver off
            this.service.screenKeeper.keepScreenOn();
        }
        refreshUi();

        this.videoActive = this.service.callStateManager.isCalling();
        this.mirrorChatMode = this.service.isMirrorChatMode();
        if (this.mirrorChatMode) {
            service.notifyMirrorChat();
        }
    }

    final void onSketchIconToggle(boolean iconState) {
        // Turning the icon off would normally switch to full sketch. If channel 1 is not
        // connected, the sketch is stopped instead. Example: iconState true gives icon on and
        // sketch off; false with channel 1 up gives icon off and sketch on.
        if (!iconState && !service.isChannelConnected((short) 1)) {
            stopSketch();
        } else {
            this.sketchIconActive = iconState;
            this.sketchActive = !iconState;
            refreshUi();
            broadcastRmsStatus();
        }
    }

    final void onHostSwitch() {
        // The host shares its screen, plus audio when the audio hook is available. A non-host
        // shares audio only and leaves a remote sketch when a call is on and the local sketch is
        // idle.
        if (service.isServiceHost()) {
            service.startScreenShare();
            if (service.isAudioHookAvailable()) {
                service.startAudioShare();
            }
        } else {
            service.startAudioShare();
            if (service.callStateManager.isCalling() && service.isSketchIdle()) {
                if (service.remoteSketch != null) {
                    service.remoteSketch.exitSketch();
                }
            }
        }
        // Restarts traffic accounting for the new role: fresh counters, no snapshot, and the start
        // and last-update times set to the same instant.
        TrafficStats monitor = service.trafficStats;
        monitor.current = new TrafficCounters(monitor);
        monitor.snapshot = null;
        monitor.sessionStartTime = monitor.lastUpdateTime = System.currentTimeMillis();
        refreshUi();
    }

    public final void startSketch() {
        // The controller is created on first use and then reused, until SketchReleaseTask discards
        // it.
        if (service.sketchController == null) {
            service.sketchController = new SketchController(service.getApplicationContext());
        }
        service.sketchController.setHostMode(service.isServiceHost());
        service.sketchController.setReconnectPending(service.getReconnect());
        this.sketchActive = true;
        this.sketchIconActive = false;
        refreshUi();
        broadcastRmsStatus();
    }

    /**
     * Broadcasts only if full sketch was active, but always refreshes, even without a controller.
     */
    public final void stopSketch() {
        if (service.sketchController != null) {
            service.sketchController.scheduleCapture(true);
            this.sketchIconActive = false;
            if (this.sketchActive) {
                this.sketchActive = false;
                broadcastRmsStatus();
            }
        }
        refreshUi();
    }

    /**
     * remove wake lock
     */
    final void onRmsDisconnected() {
        // Stays true only when a deferred reconnect notice is due. The error notice is then
        // skipped, and the reconnect manager is left running until ReconnectNoticeTask stops it.
        boolean delayReconnect = false;
        Log.d(RmsService.TAG, "RmsUi.onDisconnected");
        // Released before the field is cleared. A later host connect then builds a new lock.
        if (this.wakeLock != null) {
            this.wakeLock.release();
        }
        this.wakeLock = null;
        // Speakerphone is reverted only during a call. Outside a call the flag is simply cleared.
        if (this.speakerOn && service.callStateManager.isCalling()) {
            service.setSpeakerPhoneMode(false);
        }
        this.speakerOn = false;
        service.stopScreenShare();
        service.stopAudioShare();
        service.sessionTracker.stop();
        // Done once per connection. A second disconnect callback finds connected already false and
        // skips the broadcast, the notification and the provider update.
        if (this.connected) {
            this.connected = false;
            broadcastRmsStatus();
            service.notifyStatus(2);
            pushProviderState();
            if (service.callStateManager.isCalling() && service.reconnectManager.videoCall) {
                service.getHandler().postDelayed(new DisconnectLogTask(this), 500L);
            }
        }

        // While the reconnect manager is active, the RMS switch is restored.
        if (service.reconnectManager.active) {
            service.rmsSwitch.restore();
        }

        // Reasons are handled only when no reconnect is running, and at most once because of the
        // reset to -1 below.
        if (!service.reconnectManager.isReconnecting() && this.disconnectReason != -1) {
            if (this.disconnectReason == 0) {
                service.noticeManager.showDisconnected();
            } else {
                // Example: a host with no calls, outside agent mode, with reason 4003.
                // delayReconnect becomes true, so the error notice and reconnectManager.stop are
                // skipped, and ReconnectNoticeTask runs 6000 ms later.
                if (service.getCallCount() == 0 && !service.isAgentMode()
                        && (service.isServiceHost() && this.disconnectReason == 4003 || service.reconnectManager.isPending())) {
                    delayReconnect = true;
                }
                if (!delayReconnect) {
                    service.noticeManager.showError(this.disconnectReason);
                }
            }
            this.disconnectReason = -1;
        }

        if (!delayReconnect) {
            service.reconnectManager.stop();
        }

        // The session is cleared before the refresh is posted, so RefreshUiTask sees the
        // post-session state.
        service.clearSession();
        refreshUi();
        if (service.disconnectTask != null) {
            service.getHandler().post(service.disconnectTask);
        }
        if (service.screenKeeper != null) {
            // With a connection still available the screen stays managed and the views are
            // refreshed; otherwise the screen keeper is released.
            if (service.callStateManager.isConnectionAvailable()) {
                scheduleUiRefresh();
            } else {
                service.screenKeeper.release();
            }
        }

        if (delayReconnect) {
            service.getHandler().postDelayed(new ReconnectNoticeTask(this), 6000L);
        }
    }

    /**
     * Inform the service stopped and update UI.
     */
    final void onRmsStopped() {
        if (service.screenKeeper != null) {
            service.screenKeeper.release();
        }
        service.stopScreenShare();
        // The reconnect manager is stopped here only if it is active. The screen is released
        // unconditionally, unlike on disconnect.
        if (service.reconnectManager.active) {
            service.reconnectManager.stop();
        }
        //refresh UI..
        refreshUi();
    }

    final void onSketchShown() {
        if (!this.sketchEnabled) {
            service.notifyStatus(3);
        }
        refreshUi();
    }

    final void onSketchHidden() {
        if (!this.sketchEnabled) {
            service.notifyStatus(4);
        }
        refreshUi();
    }

    /**
     * Computes the media and sketch flags once, then uses them for the log line, the broadcast and
     * the provider row, so all three agree.
     */
    final void broadcastRmsStatus() {
        boolean videoFlag = service.isMediaEnabled("video");
        boolean audioFlag = service.isMediaEnabled("audio");
        boolean sketchFlag = this.sketchActive;
        boolean cameraFlag = service.isMediaEnabled("camera");
        Log.i(RmsService.TAG,
                "broadcastRmsStatus:[conn:" + this.connected + ",V:" + videoFlag + ",A:" + audioFlag + ",S:" + sketchFlag
                + ",C:" + cameraFlag + ",H:" + service.isServiceHost());
        Intent intent = new Intent("com.priralio.rms.ACTION_STATUS");
        intent.putExtra("connected", this.connected);
        intent.putExtra("video", videoFlag);
        intent.putExtra("audio", audioFlag);
        intent.putExtra("sketch", sketchFlag);
        intent.putExtra("camera", cameraFlag);
        intent.putExtra("host", service.isServiceHost());
        // Sticky, so a receiver registered later still gets the last status.
        service.sendStickyBroadcast(intent);
        updateProviderState(videoFlag, audioFlag, sketchFlag, cameraFlag);
    }

    final void startDecoderView() {
        // The view refresh is posted before the decoder task, so the handler runs it first.
        scheduleUiRefresh();
        service.handler.post(new DecoderStartTask(this));
    }

    final void stopDecoderView() {
        scheduleUiRefresh();
        service.handler.post(new DecoderStopTask(this));
    }

    final void onRmsConnected() {
        Log.d(RmsService.TAG, "RmsUi.onRmsConnected");
        // Keeps the screen on while connected. onRmsDisconnected or onRmsStopped later releases
        // it.
        if (service.screenKeeper != null) {
            service.screenKeeper.keepScreenOn();
            service.screenKeeper.refresh();
        }

        // Set before broadcasting, so the broadcast and the provider both report connected.
        this.connected = true;
        broadcastRmsStatus();
        service.notifyStatus(1);
        pushProviderState();
        service.sessionTracker.start();
        refreshUi();

        // Only the host holds a wake lock for the session.
        if (service.isServiceHost()) {
            if (this.wakeLock == null) {
                PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
                this.wakeLock = pm.newWakeLock(268435462, RmsService.TAG);
                this.wakeLock.setReferenceCounted(false);
            }
            this.wakeLock.acquire();
        }

        // Speakerphone is forced only during a call with no wired headset and no Bluetooth
        // connection. speakerOn keeps the actual result of the switch.
        if (service.callStateManager.isCalling() && !service.isHeadsetConnected()) {
            if (!RmsService.isBluetoothConnected()) {
                this.speakerOn = service.setSpeakerPhoneMode(true);
                if (service.isAgentMode()) {
                    Toast.makeText(service, R.string.toast_set_speakerphone_agent, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(service, R.string.toast_set_speakerphone_rms, Toast.LENGTH_SHORT).show();
                }
            }
        }
        scheduleUiRefresh();
    }
}
