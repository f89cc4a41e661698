/*
 * Handles taps on the sketch toolbar by changing the owning SketchToolbar's brush or calling its
 * host. Tool and eraser taps switch between pen and eraser mode, or open the popup in the matching
 * state when already in that mode. Only a mode switch refreshes the toolbar and sends the brush to
 * the host at the end.
 */
package com.priralio.rms.sketch;

import android.view.View;

import com.priralio.rms.R;

final class ToolbarClickListener implements View.OnClickListener {
	private final SketchToolbar owner;
	
	ToolbarClickListener(SketchToolbar toolbar) {
		owner = toolbar;
	}
	
	@Override
	public final void onClick(View v) {
		boolean stateChanged = false;
        switch (v.getId()) {
        // for tool handle
        case R.id.toolHandleBtn:
        	owner.toggleToolBar();
        	// Returns early so toggling the bar never reports a brush change.
        	return;

        case R.id.btnExit:
            owner.host.exitSketch();
            break;
            
        case R.id.btnTool:
            if (owner.brush.isFilled()) {
        		stateChanged = true;
            	owner.brush.setFilled(false);
            } else {
            	owner.toolPopup.setState(ToolMode.PEN);
            }
            break;

        case R.id.btnEraser:
            if (owner.brush.isFilled()) {
            	owner.toolPopup.setState(ToolMode.ERASER);
            } else {
            	stateChanged = true;
            	owner.brush.setFilled(true);
            }
            break;

        case R.id.btnDefBg:
        	owner.host.toggleBackground();
        	owner.updateToolbar();
            return;

        case R.id.btnCapture:
        	// canSave blocks repeat captures until SketchToolbar allows capture again.
        	if (owner.canSave) {
        		owner.canSave = false;
        		owner.host.capture();
        	}
            return;
        	
        case R.id.btnExitAgent:
            if (owner.host != null)
                owner.host.exitAgentMode();
            break;
        }

        if (stateChanged) {
            owner.updateToolbar();
            owner.host.onBrushChanged(owner.brush);
        }
	}
}
