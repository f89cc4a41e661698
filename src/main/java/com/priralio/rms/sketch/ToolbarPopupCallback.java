/*
 * Relays popup events to the owning SketchToolbar: a selection refreshes the buttons, a reset
 * clears the host's sketch, and detaching refreshes the toolbar and reports the brush to the host.
 */
package com.priralio.rms.sketch;

final class ToolbarPopupCallback implements SketchActions {
	private final SketchToolbar owner;
	
	ToolbarPopupCallback(SketchToolbar toolbar) {
		owner = toolbar;
	}

	@Override
	public final void onSelected() {
		owner.updateToolbar();
	}

	@Override
	public final void onReset() {
		owner.host.clearSketch();
		// Leaves the brush in pen mode after the sketch is cleared.
		owner.brush.setFilled(false);
	}

	@Override
	public final void onAttached() {
		owner.hideToolHandle();
	}

	@Override
	public final void onDetached() {
		owner.hideToolHandle();
		owner.updateToolbar();
		owner.host.onBrushChanged(owner.brush);
	}
}
