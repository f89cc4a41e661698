package com.priralio.rms;

import android.os.Build;

final class PlatformCleanupTask implements Runnable {
    final RmsService service;

    PlatformCleanupTask(RmsService service) {
        this.service = service;
    }

    /**
     * Exactly one handler is chosen by API level: 19+, 18, 17, then legacy. If the chosen handler
     * is null, nothing is cleaned up, even when a handler for another level exists.
     */
    public final void run() {
        if (Build.VERSION.SDK_INT >= 19) {
            if (service.platformHandlerApi19 != null) {
                service.platformHandlerApi19.hide();
            }
        } else if (Build.VERSION.SDK_INT >= 18) {
            if (service.platformHandlerApi18 != null) {
                service.platformHandlerApi18.hide();
            }
        } else {
            if (Build.VERSION.SDK_INT >= 17) {
                if (service.platformHandlerApi17 != null) {
                    service.platformHandlerApi17.hide();
                }
            } else {
                if (service.platformHandlerLegacy != null) {
                    service.platformHandlerLegacy.hide();
                }
            }
        }
    }
}
