package com.priralio.rms;

/**
 * Declaration order fixes each constant's ordinal, so reordering changes ordinal() and compareTo
 * results.
 */
enum DialogType2 {
    NONE,
    OK,
    CANCEL,
    YESNO
}
