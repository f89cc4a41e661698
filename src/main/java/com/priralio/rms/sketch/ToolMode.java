/*
 * Three tool states, hidden, pen and eraser, with ordinals 0 to 2.
 */
package com.priralio.rms.sketch;

enum ToolMode {
    HIDE,
    PEN,
    ERASER;
}
