/*
 * Callbacks for panel events: selection, reset, detach and attach.
 */
package com.priralio.rms.sketch;

interface SketchActions {
    void onSelected();

    void onReset();

    void onDetached();

    void onAttached();
}
