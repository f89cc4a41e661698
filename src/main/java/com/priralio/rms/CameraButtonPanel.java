/*
 * Builds a floating overlay window from the rms_camera_button layout, whose switch-camera button
 * gets a listener. zoomIn shows the overlay and zoomOut hides it. Nothing here attaches the
 * window; it only changes its shown state.
 */
package com.priralio.rms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.priralio.rms.core.DisplayUtil;
import com.priralio.rms.core.ToastWindow;

public final class CameraButtonPanel {
	private ToastWindow buttonOverlay;

	public CameraButtonPanel(Context context) {
		this.buttonOverlay = null;
		View panel = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.rms_camera_button, null);
		((ImageButton) panel.findViewById(R.id.btn_switchCamera)).setOnClickListener(new CameraPanelClickListener(this));

		this.buttonOverlay = new ToastWindow(panel);
		this.buttonOverlay.setToastType();
		this.buttonOverlay.setPixelFormat();
		// The side length is converted from 71.5 dp to pixels, so the square overlay keeps the
		// same physical size on any screen density.
		int viewSize = DisplayUtil.dpToPx(71.5F);
		this.buttonOverlay.setSize(viewSize, viewSize);
		this.buttonOverlay.setFlags(40);
		this.buttonOverlay.setGravity(51);
	}

	final void zoomIn() {
		if (this.buttonOverlay != null) {
			this.buttonOverlay.setShown(true);
		}

	}

	final void zoomOut() {
		if (this.buttonOverlay != null) {
			this.buttonOverlay.setShown(false);
		}

	}
}
