/*
 * Callback asking to remove the list row at the given position.
 */
package com.priralio.rms.launcher;

public interface RemoveListener {
    void onRemoveRequested(int position);
}
