/*
 * Wires the sketch toolbar's buttons to a ToolbarHost and keeps their look in step with a local
 * copy of the pen settings. Clicks go to ToolbarClickListener and popup events go to
 * ToolbarPopupCallback; both read and change this object's brush, canSave flag and popup, then
 * call updateToolbar and report the brush to the host. updateToolbar reads the agent-mode flag
 * from RmsService and the host's undo and background state each time it runs, so it must be called
 * again after any of these changes.
 */
package com.priralio.rms.sketch;

import android.view.View;
import android.widget.Button;

import com.priralio.rms.R;
import com.priralio.rms.RmsService;
import com.priralio.rms.sketch.widget.Widget4UWA.SketchButton;

public final class SketchToolbar {
	private static String TAG = "RMS";

	// host that toolbar works with
	ToolbarHost host = null;

	public SketchToolbar(View parentView, ToolbarHost host) {
		this.host = host;
		// The brush must exist before updateToolbar below reads it, and it is also handed to the
		// popup controller.
		brush = new PenSettings();
		
		brush.setColorIndex(
		        PenSettings.lookupOrder(RmsService.getInstance().getMyClientId()));

		toolHandle = parentView.findViewById(R.id.toolHandle);
		hideToolHandle();
		
		toolBar = parentView.findViewById(R.id.toolBar);
		toolHandleButton = (Button)parentView.findViewById(R.id.toolHandleBtn);
		// clickListener is set by its field initializer, which runs before this constructor body,
		// so it is non-null here.
		toolHandleButton.setOnClickListener(clickListener);
		
		exitButton = (SketchButton)parentView.findViewById(R.id.btnExit);
		exitButton.setOnClickListener(clickListener);
		
		toolButton = (SketchButton)parentView.findViewById(R.id.btnTool);
		toolButton.setOnClickListener(clickListener);
		
		eraserButton = (SketchButton)parentView.findViewById(R.id.btnEraser);
		eraserButton.setOnClickListener(clickListener);
		
		backgroundButton = (SketchButton)parentView.findViewById(R.id.btnDefBg);
		backgroundButton.setOnClickListener(clickListener);

		captureButton = (SketchButton)parentView.findViewById(R.id.btnCapture);
		captureButton.setOnClickListener(clickListener);

		exitAgentButton = (SketchButton)parentView.findViewById(R.id.btnExitAgent);
		exitAgentButton.setOnClickListener(clickListener);

		exitButton.setBitmaps(R.drawable.icon_sketch_exit_normal, R.drawable.icon_sketch_exit_press, R.drawable.icon_sketch_exit_focus); 
		toolButton.setBitmaps(R.drawable.icon_sketch_tools_normal, R.drawable.icon_sketch_tools_press, R.drawable.icon_sketch_tools_focus);
		eraserButton.setBitmaps(R.drawable.icon_sketch_eraser_normal, R.drawable.icon_sketch_eraser_press, R.drawable.icon_sketch_eraser_focus);
		backgroundButton.setBitmaps(R.drawable.icon_sketch_background_normal, R.drawable.icon_sketch_background_press, R.drawable.icon_sketch_background_focus);
		captureButton.setBitmaps(R.drawable.icon_sketch_save_normal, R.drawable.icon_sketch_save_press, R.drawable.icon_sketch_save_focus);
		exitAgentButton.setBitmaps(R.drawable.icon_sketch_exit_normal, R.drawable.icon_sketch_exit_press, R.drawable.icon_sketch_exit_focus);
		
		// Runs before toolPopup is created, which is fine because updateToolbar does not touch the
		// popup.
		updateToolbar();
		
		toolPopup = new SketchPopupController(parentView, brush, new ToolbarPopupCallback(this));
	}
	
	private boolean isToolBarVisible() {
		return (toolBar.getVisibility() == View.VISIBLE); 
	}

	// tool handle for hiding toolbar
	private View toolHandle;

	// tool bar
	private View	toolBar;
	
	// a switch button for showing / hiding tool bar
	private Button	toolHandleButton;
	
	// buttons on toolBar
	private SketchButton	exitButton;
	private SketchButton	toolButton;
	private SketchButton	eraserButton;
	private SketchButton	backgroundButton;
	private SketchButton	captureButton;
	private SketchButton	exitAgentButton;
	
	// belongings of toolBar
	SketchPopupController toolPopup;
	/**
	 * Working copy of the pen; button clicks change it and report it to the host through
	 * onBrushChanged.
	 */
	PenSettings brush;
	
	// flag to prevent capturing again on repeated clicks
	boolean canSave = true;
	
	final void hideToolHandle() {
		toolHandle.setVisibility(View.GONE);
	}
	
	final void toggleToolBar() {
		if (isToolBarVisible()) {
			// When the bar is visible, only the popup is dismissed.
			dismissPopup();
		} else {
			// When the bar is hidden, the local brush is refreshed from the host's current brush
			// and capture is allowed again.
			brush.copyFrom(host.getCurrentBrush());
			updateToolbar();
			canSave = true;
		}
	}
	
	final void dismissPopup() {
		if (isToolBarVisible())
			toolPopup.dismiss();
	}
    
    final void updateToolbar() {
    	// first select button visibility
    	if (RmsService.getInstance().isAgentMode()) {
    		// in Agent Mode displays EXIT Sketch button.
    		exitButton.setVisibility(View.GONE);
    		// Agent mode swaps in the agent exit button and shifts the backgrounds so tool,
    		// capture and agent exit form the left, centre and right segments.
    		exitAgentButton.setVisibility(View.VISIBLE);
    		
        	toolButton.setBackgroundResource(R.drawable.btn_sketch_toolbar_bg_left);
        	captureButton.setBackgroundResource(R.drawable.btn_sketch_toolbar_bg_center);
        	exitAgentButton.setBackgroundResource(R.drawable.btn_sketch_toolbar_bg_right);
    	} else {
    		exitButton.setVisibility(View.VISIBLE);
    		exitAgentButton.setVisibility(View.GONE);
    		
    		// Outside agent mode, capture forms the right-hand end.
    		toolButton.setBackgroundResource(R.drawable.btn_sketch_toolbar_bg_center);
    		captureButton.setBackgroundResource(R.drawable.btn_sketch_toolbar_bg_right);
    	}
    	
    	// now the button status
    	boolean isFilled = brush.isFilled();
        
    	// Tool and eraser highlights follow the filled flag, so exactly one of the two is
    	// highlighted.
    	toolButton.setHighlighted(!isFilled);
    	
        // The eraser button is usable only while the host reports something to undo.
        eraserButton.setEnabled(host.canUndo());
        eraserButton.setHighlighted(isFilled);

        backgroundButton.setHighlighted(host.hasBackground());
        
        toolBar.invalidate();
    }
		
	private View.OnClickListener clickListener = new ToolbarClickListener(this);
    
	final boolean isPopupShowing() {
		return toolPopup.dismiss();
	}

	final PenSettings getBrush() {
		return brush;
	}
	
	/**
	 * Re-arms capture after a capture click cleared canSave; until then, further capture clicks
	 * are ignored.
	 */
	final void allowCapture() {
		canSave = true;
	}

	final void releasePopup() {
		if (toolPopup != null)
			toolPopup.releaseResources();
	}
}
