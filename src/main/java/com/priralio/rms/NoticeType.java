/*
 * NoticeManager.show in RmsService turns RECONNECT into the reconnect alert dialog.
 */
package com.priralio.rms;

/**
 * Notices that the service's notice manager can show.
 */
enum NoticeType {
    RECONNECT
}
