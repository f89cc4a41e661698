/*
 * Opens RmsCameraActivity from the service on its own thread, using the service as the launch
 * context.
 */
package com.priralio.rms;

import android.content.Intent;

final class CameraLaunchThread extends Thread {
    final RmsService service;

    CameraLaunchThread(RmsService rmsService) {
        this.service = rmsService;
    }

    @Override
    public final void run() {
        Intent intent = new Intent(this.service, RmsCameraActivity.class);
        // A service is not an activity, so NEW_TASK is needed to start one from it; SINGLE_TOP
        // reuses the activity if it is already on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        this.service.startActivity(intent);
    }
}
