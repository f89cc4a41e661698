/*
 * Pen kinds; ordinals 0 to 3 pick the penSizes row in PenSettings.
 */
package com.priralio.rms.sketch;

public enum PenType {
	PEN, 
	BRUSH, 
	MARKER,
	AIRBRUSH, 
	MAXSIZE;
}
