/*
 * Carries out toolbar actions against the layout: each drawing change is applied to the local
 * sketch view first, then sent through the controller when one is set.
 */
package com.priralio.rms.sketch;

import android.view.View;

import com.priralio.rms.RmsService;

final class SketchLayoutCallback implements ToolbarHost {
	final SketchLayout layout;
	
	SketchLayoutCallback(final SketchLayout layout) {
		this.layout = layout;
	}

	@Override
	public final void clearSketch() {
        this.layout.sketchView.clearCanvas();
        
        if (this.layout.controller != null) {
        	this.layout.controller.sendClearCommand();
        }
	}

	@Override
	public final void onBrushChanged(final PenSettings settings) {
		this.layout.sketchView.setBrush(settings);
		
		if (this.layout.controller != null) {
			this.layout.controller.sendOption(settings);
		}
	}

	@Override
	public final boolean hasBackground() {
        return this.layout.defaultBg.getVisibility() == View.VISIBLE;
	}
	
	@Override
	public final void toggleBackground() {
        boolean visible = this.hasBackground();
        this.layout.defaultBg.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        // Overlay drawing is set to the background's new visibility; e.g. a visible background
        // becomes invisible and the overlay turns off.
        this.layout.sketchView.setDrawOverlay(!visible);
	}
	
	@Override
	public final void capture() {
        this.layout.doCapture(false);
	}
	
	@Override
	public final void exitSketch() {
		// The layout leaves the window and schedules a deferred capture before the controller ends
		// the session.
		this.layout.removeFromWindow();
		this.layout.scheduleCapture(true);

		if (this.layout.controller != null) {
			this.layout.controller.exitSketch();
		}
	}

	@Override
	public final void exitAgentMode() {
		RmsService.getInstance().shrinkSketch(true);
	}

	@Override
	public final PenSettings getCurrentBrush() {
		return this.layout.sketchView.getBrush();
	}

	@Override
	public final boolean canUndo() {
		// Undo is offered only once a touch has started on the view.
		return this.layout.sketchView.isTouchStarted();
	}
}
