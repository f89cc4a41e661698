/*
 * Sensor listener that asks the sketch view to recheck its angle on every sensor reading; accuracy
 * changes are ignored, and nothing happens without a view.
 */
package com.priralio.rms.sketch;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

final class SensorListener implements SensorEventListener {
	final SketchController controller;
	
	SensorListener(final SketchController controller) {
		this.controller = controller;
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public final void onSensorChanged(SensorEvent event) {
		SketchView view = this.controller.layout.getSketchView();
		if (view != null) view.onAngleChanged();
	}
}
