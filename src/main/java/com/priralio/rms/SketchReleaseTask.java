/*
 * Posted three seconds after a session ends. It destroys the sketch controller's view and drops
 * the service's reference to it.
 */
package com.priralio.rms;

final class SketchReleaseTask implements Runnable {
    final RmsUi ui;

    SketchReleaseTask(RmsUi rmsUi) {
        ui = rmsUi;
    }

    @Override    
    public final void run() {
        if (ui.service.sketchController != null) {
            ui.service.sketchController.onDestroyView();
            ui.service.sketchController = null;
        }
    }
}
