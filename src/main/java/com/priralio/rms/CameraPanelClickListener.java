/*
 * On a click, only redraws the tapped view; the stored panel is not used.
 */
package com.priralio.rms;

import android.view.View;

final class CameraPanelClickListener implements View.OnClickListener {
	final CameraButtonPanel panel;

	CameraPanelClickListener(CameraButtonPanel panel) {
		this.panel = panel;
	}

	@Override
	public final void onClick(View view) {
		view.invalidate();
	}
}
