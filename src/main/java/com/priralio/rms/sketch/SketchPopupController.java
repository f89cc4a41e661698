/*
 * Wires the pen and eraser panels of the sketch toolbar. The constructor finds the views, hooks
 * the four pen-type buttons and the clear button to one ToolClickListener, and hooks the three
 * seek bars to one PenSeekBarListener. setState shows at most one panel, refreshes every control
 * from the shared PenSettings first, and calls onAttached only when going from no panel to a
 * panel. The listeners receive this controller and reach settings, buttons and the preview through
 * its fields.
 */
package com.priralio.rms.sketch;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.priralio.rms.R;

/**
 * The pen and eraser panels of the sketch toolbar. It edits the toolbar's own brush object.
 */
final class SketchPopupController {
	final PenSettings settings;
	final SketchActions listener;
	// In PenType order: ToolClickListener compares the index with the ordinal.
	final View[] buttons;
	/**
	 * Images beside the seek bars, each set to the drawable for the current index.
	 */
	final View penWidthImage, penTransparencyImage, eraserWidthImage;
	final PenPreview preview;
	private final View penPanel, eraserPanel;
	private final SeekBar penWidth, penTransparency, eraserWidth;

	SketchPopupController(View parent, PenSettings settings, SketchActions listener) {
		this.settings = settings;
		this.listener = listener;
		penPanel = parent.findViewById(R.id.penPopup);
		eraserPanel = parent.findViewById(R.id.eraserPopup);
		buttons = new View[] { parent.findViewById(R.id.btnPen), parent.findViewById(R.id.btnBrush),
				parent.findViewById(R.id.btnMarker), parent.findViewById(R.id.btnAirbrush) };
		penWidthImage = parent.findViewById(R.id.penWidthImage);
		penTransparencyImage = parent.findViewById(R.id.penTransparencyImage);
		eraserWidthImage = parent.findViewById(R.id.eraserWidthImage);
		preview = new PenPreview(parent.findViewById(R.id.penPreview));

		View.OnClickListener click = new ToolClickListener(this);
		for (View button : buttons)
			button.setOnClickListener(click);
		parent.findViewById(R.id.btnClearScreen).setOnClickListener(click);

		SeekBar.OnSeekBarChangeListener seek = new PenSeekBarListener(this);
		penWidth = initSeekBar(parent, R.id.penWidth, seek);
		penTransparency = initSeekBar(parent, R.id.penTransparency, seek);
		eraserWidth = initSeekBar(parent, R.id.eraserWidth, seek);
	}

	// Progress 0..5 is the index into the PenSettings tables.
	private static SeekBar initSeekBar(View parent, int id, SeekBar.OnSeekBarChangeListener seek) {
		SeekBar bar = (SeekBar) parent.findViewById(id);
		bar.setMax(5);
		bar.setOnSeekBarChangeListener(seek);
		return bar;
	}

	private boolean isShowing() {
		// Only VISIBLE counts, so an INVISIBLE panel is treated as hidden.
		return penPanel.getVisibility() == View.VISIBLE || eraserPanel.getVisibility() == View.VISIBLE;
	}

	/**
	 * PEN shows the pen panel, ERASER the eraser panel, HIDE dismisses.
	 */
	final void setState(ToolMode mode) {
		if (mode == ToolMode.HIDE) {
			dismiss();
			return;
		}
		boolean wasShowing = isShowing();
		// The refresh runs before the panel becomes visible, so a panel never shows stale values,
		// including when switching from eraser to pen.
		refreshPenPanel();
		penPanel.setVisibility(mode == ToolMode.PEN ? View.VISIBLE : View.GONE);
		eraserPanel.setVisibility(mode == ToolMode.ERASER ? View.VISIBLE : View.GONE);
		// Trace: HIDE to PEN calls onAttached. PEN to ERASER does not, because a panel was already
		// showing. ERASER to HIDE calls onDetached through dismiss.
		if (!wasShowing)
			listener.onAttached();
	}

	/**
	 * Returns true, after telling the listener, only if a panel was showing.
	 */
	final boolean dismiss() {
		if (!isShowing())
			return false;
		penPanel.setVisibility(View.GONE);
		eraserPanel.setVisibility(View.GONE);
		listener.onDetached();
		return true;
	}

	final void refreshPenPanel() {
		// The pen type's ordinal picks the one selected button.
		int type = settings.getType().ordinal();
		for (int i = 0; i < buttons.length; i++)
			buttons[i].setSelected(i == type);
		penWidth.setProgress(settings.getWidthIndex());
		penTransparency.setProgress(settings.getAlphaIndex());
		eraserWidth.setProgress(settings.getEraserIndex());
		// The same pinned preview drawables as PenSeekBarListener.
		penWidthImage.setBackgroundResource(R.drawable.sketch_pen_width_0 + settings.getWidthIndex());
		penTransparencyImage.setBackgroundResource(R.drawable.sketch_pen_alpha_0 + settings.getAlphaIndex());
		// The eraser reuses the pen width images.
		eraserWidthImage.setBackgroundResource(R.drawable.sketch_pen_width_0 + settings.getEraserIndex());
		preview.setBrush(settings);
	}

	final void releaseResources() {
		// Unlike dismiss, this hides both panels without calling onDetached.
		penPanel.setVisibility(View.GONE);
		eraserPanel.setVisibility(View.GONE);
	}

	/**
	 * Shows a sample stroke: a bar in the pen's colour and transparency, as thick as the pen.
	 */
	static final class PenPreview {
		private final View view;

		PenPreview(View view) {
			this.view = view;
		}

		@SuppressWarnings("deprecation")
		final void setBrush(PenSettings brush) {
			GradientDrawable stroke = new GradientDrawable();
			// setAlpha applies the pen alpha on top of the colour set above.
			stroke.setColor(brush.getColor());
			stroke.setAlpha(brush.getAlpha());
			// A radius of half the width rounds the ends fully; width 8 gives radius 4.
			stroke.setCornerRadius(brush.getWidth() / 2f);
			view.setBackgroundDrawable(stroke);
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			// Without layout params, only the drawable changes and the height is not set.
			if (lp != null) {
				lp.height = brush.getWidth();
				view.setLayoutParams(lp);
			}
		}
	}
}
