/*
 * Selects the slot layout for getPosition, and NONE yields a null point.
 */
package com.priralio.rms.launcher;

enum PositionType {
	NONE,
	MAX7,
	MAX8;
}
