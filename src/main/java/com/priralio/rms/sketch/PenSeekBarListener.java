/*
 * Applies seek bar moves in the pen panel to the panel's shared PenSettings and updates the
 * matching preview image, then refreshes the brush preview and notifies the listener.
 */
package com.priralio.rms.sketch;

import android.widget.SeekBar;

import com.priralio.rms.R;

final class PenSeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final SketchPopupController panel;
	
	PenSeekBarListener(final SketchPopupController panel) {
		this.panel = panel;
	}

	@Override
	public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
		// Progress changes made in code are ignored, so setting a bar's position in code does not
		// loop back into the settings.
		if (!fromUser) return;
		
		// preview drawables are consecutive resources, one per level
		switch (seekBar.getId()) {
		case R.id.penWidth:
			this.panel.settings.setWidthIndex(progress);
			this.panel.penWidthImage.setBackgroundResource(R.drawable.sketch_pen_width_0 + progress);
			break;
		case R.id.penTransparency:
			this.panel.settings.setAlphaIndex(progress);
			this.panel.penTransparencyImage.setBackgroundResource(R.drawable.sketch_pen_alpha_0 + progress);
			break;
		case R.id.eraserWidth:
			this.panel.settings.setEraserIndex(progress);
			// The eraser reuses the pen width images; e.g. progress 3 shows sketch_pen_width_0 +
			// 3.
			this.panel.eraserWidthImage.setBackgroundResource(R.drawable.sketch_pen_width_0 + progress);
			break;
		}
		
		this.panel.preview.setBrush(this.panel.settings);
		this.panel.listener.onSelected();
	}

	@Override
	public final void onStartTrackingTouch(final SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(final SeekBar seekBar) {
	}
}
