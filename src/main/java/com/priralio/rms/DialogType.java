/*
 * Four plain constants, NONE through YESNO, with no fields or methods of their own.
 */
package com.priralio.rms;

/**
 * Declaration order fixes each constant's ordinal, so reordering changes ordinal() and compareTo
 * results.
 */
public enum DialogType {
    NONE,
    OK,
    CANCEL,
    YESNO
}
