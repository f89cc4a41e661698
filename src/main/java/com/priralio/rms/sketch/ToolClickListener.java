/*
 * Handles clicks in the pen panel: a tool button switches the pen type, and the clear button
 * resets and closes the panel.
 */
package com.priralio.rms.sketch;

import android.view.View;

import com.priralio.rms.R;

final class ToolClickListener implements android.view.View.OnClickListener {
	final SketchPopupController panel;
	
	ToolClickListener(final SketchPopupController panel) {
		this.panel = panel;
	}
	
	@Override
	public final void onClick(final View v) {
		int old = this.panel.settings.getType().ordinal();
		
		// pen/eraser bar clicked
		for (int i = 0; i < this.panel.buttons.length; i++) {
			final View btn = this.panel.buttons[i];
			
			// A button's array index is used as the PenType ordinal; clicking the current type
			// changes nothing, and any matched button returns before the id switch.
			if (!v.equals(btn)) continue;
			
			// update selection in tool screen
			if (old != i) {
				this.panel.settings.setType(i);
				this.panel.refreshPenPanel();
				this.panel.listener.onSelected();
			}
			
			return;
		}
		
		// toolbar/panel button clicked
		switch (v.getId()) {
		case R.id.btnClearScreen:
			this.panel.listener.onReset();
			this.panel.dismiss();
			break;
		}
	}
}
