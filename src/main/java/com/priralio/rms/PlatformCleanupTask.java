/*
 * Hides the one touch overlay that matches the device's API level; a null overlay is skipped.
 */
package com.priralio.rms;

import android.os.Build;

final class PlatformCleanupTask implements Runnable {
    final RmsService service;

    PlatformCleanupTask(RmsService service) {
        this.service = service;
    }

    public final void run() {
        // Levels are checked from highest down: 19 and above use compatTouchOverlay, 18
        // controlTouchOverlay, 17 surfaceTouchOverlay, and lower levels touchOverlay, so a device
        // at 18 hides only controlTouchOverlay.
        if (Build.VERSION.SDK_INT >= 19) {
            if (service.compatTouchOverlay != null) {
                service.compatTouchOverlay.hide();
            }
        } else if (Build.VERSION.SDK_INT >= 18) {
            if (service.controlTouchOverlay != null) {
                service.controlTouchOverlay.hide();
            }
        } else {
            if (Build.VERSION.SDK_INT >= 17) {
                if (service.surfaceTouchOverlay != null) {
                    service.surfaceTouchOverlay.hide();
                }
            } else {
                if (service.touchOverlay != null) {
                    service.touchOverlay.hide();
                }
            }
        }
    }
}
