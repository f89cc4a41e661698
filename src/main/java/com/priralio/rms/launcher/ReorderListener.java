/*
 * Callback reporting a list row moved from one position to another.
 */
package com.priralio.rms.launcher;

public interface ReorderListener {
    void onItemMoved(int from, int to);
}
