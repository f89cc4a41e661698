/*
 * Its five constants follow the order of RmsService.SERVICE_NAMES, and toString gives exactly
 * those lower-case names; Locale.US keeps the lowering the same on every device locale.
 */
package com.priralio.rms;

import java.util.Locale;

/**
 * The media type of a channel, as the lower-case type string used in payloads ("video", ...).
 */
enum ChannelType {
    VIDEO,
    AUDIO,
    SKETCH,
    CAMERA,
    INPUT;

    @Override
    public String toString() {
        return name().toLowerCase(Locale.US);
    }
}
