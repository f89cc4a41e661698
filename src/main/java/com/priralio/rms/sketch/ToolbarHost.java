/*
 * Callbacks from the sketch toolbar to its host for brush, clear, background, capture and exit
 * actions, plus state queries.
 */
package com.priralio.rms.sketch;

/**
 * Receiver supposed to be the host of SketchToolbar
 */
interface ToolbarHost {
	void onBrushChanged(PenSettings brush);
	void clearSketch();
	void toggleBackground();
	void capture();
	void exitSketch();
	void exitAgentMode();
	/**
	 * Used by the toolbar to refresh its own brush copy before showing.
	 */
	PenSettings getCurrentBrush();
	boolean canUndo();
	boolean hasBackground();
}
