/*
 * Asks the sketch view to recheck its angle on each orientation change, sampled at normal sensor
 * rate; SketchController turns it on and off.
 */
package com.priralio.rms.sketch;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

final class OrientationListener extends OrientationEventListener {
    final SketchController controller;

    OrientationListener(final SketchController controller, final Context context) {
        super(context, SensorManager.SENSOR_DELAY_NORMAL);
        this.controller = controller;
    }

    @Override
    public final void onOrientationChanged(int orientation) {
        SketchView view = this.controller.layout.getSketchView();
        // The angle value itself is ignored.
        if (view != null) view.onAngleChanged();
    }
}
