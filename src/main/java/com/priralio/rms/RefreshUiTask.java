/*
 * Runs on the service handler and turns the RmsUi flags into what is on screen. It first logs a
 * one-line snapshot of every flag. Then it decides, in priority order, between the popup view, the
 * sketch controller's mode and the launcher. When no connection remains and no reconnect is in
 * progress, it also winds the session down.
 */
package com.priralio.rms;

import android.util.Log;

import com.priralio.rms.launcher.RmsMode;
import com.priralio.rms.sketch.SketchController;

final class RefreshUiTask implements Runnable {
    final RmsUi ui;

    RefreshUiTask(RmsUi rmsUi) {
        ui = rmsUi;
    }

    @Override    
    public final void run() {
        SketchController sketchController = ui.service.getRmsSketch();
        String format = String.format("RMSUI  POPUP:%s POPUP2:%s SKETCH:%s SKETCHICON:%s CALL:%s SCREEN:%s KEYGUARD:%s CONNECTION:%s", ui.service.popupView != null ? "on" : "off", ui.service.launcher.getMode() == RmsMode.POPUP ? "on" : "off", (sketchController != null && ui.sketchActive) ? "on" : "off", sketchController != null && ui.sketchIconActive ? "on" : "off", ui.service.callStateManager.isCalling() ? "on" : "off", ui.service.isScreenOn() ? "on" : "off", ui.service.isKeyguardLocked() ? "on" : "off", (ui.service.isRmsConnected() || ui.service.callStateManager.isConnectionAvailable()) ? "on" : "off");
        Log.i("RMS", format);
        // An open popup view takes precedence: the sketch and the launcher are both hidden, and
        // nothing else is checked.
        if (ui.service.popupView != null) {
            ui.service.showRmsSketch(false);
            ui.service.launcher.hide();
        } else {
            if (sketchController != null) {
                // Neither sketch flag set hides the sketch. Icon mode wins over full sketch. Full
                // sketch hides the launcher and returns, so the popup logic below is skipped.
                if (!ui.sketchIconActive && !ui.sketchActive) {
                    sketchController.setSketchVisible(false);
                } else if (ui.sketchIconActive) {
                    sketchController.setIconMode(true, ui.showPopup);
                } else if (ui.sketchActive) {
                    sketchController.setIconMode(false, ui.showPopup);
                    ui.service.launcher.hide();
                    return;
                }
            }

            // With showPopup false, the launcher is hidden unless it is in its not-touch-modal
            // state.
            if (!ui.showPopup) {
                if (!ui.service.launcher.isNotTouchModal()) {
                    ui.service.launcher.hide();
                }
                return;
            }
            if (ui.service.floatingMenu != null) {
                ui.service.floatingMenu.dismiss();
            }
            if (ui.service.launcher.getMode() == RmsMode.POPUP) {
                ui.service.launcher.show();
            } else {
                // The launcher shows as an icon only when a connection exists, agent mode is off,
                // the call is neither multiple nor group, and a call or session is active. Every
                // other case falls through to hide.
                if (ui.service.isRmsConnected() || ui.service.callStateManager.isConnectionAvailable()) {
                    if (ui.service.isAgentMode()) {
                        ui.service.launcher.hide();
                        return;
                    }
                    if (!ui.service.callStateManager.isMultipleOrGroup() && (ui.service.callStateManager.isCalling() || ui.service.isConnected())) {
                        ui.service.launcher.setMode(RmsMode.ICON);
                        ui.service.launcher.show();
                        return;
                    }
                }
                ui.service.launcher.hide();
                Log.i(RmsService.TAG, "RmsUi) update: reconnect state: " + ui.service.reconnectManager.isReconnecting());
                // Session UI is torn down only outside a reconnect, so the sketch and the video
                // and mirror flags survive a reconnect attempt.
                if (!ui.service.reconnectManager.isReconnecting()) {
                    if (ui.service.sketchController != null) {
                        ui.service.sketchController.setSketchVisible(false);
                        ui.service.sketchController.scheduleCapture(false);
                        // After 3000 ms, SketchReleaseTask destroys the controller's view and
                        // nulls the reference, so a later startSketch builds a new controller.
                        ui.service.handler.postDelayed(new SketchReleaseTask(ui), 3000L);
                    }
                    ui.videoActive = false;
                    ui.mirrorChatMode = false;
                }
            }
        }
    }
}
