/*
 * Lists the session events, from first-run prompts through channel requests, connection changes
 * and errors. Because the ordinal is the value that travels, inserting or reordering constants
 * changes which event a received number means.
 */
package com.priralio.rms;

/**
 * Session events and the alert dialogs they raise. The ordinal travels as the "type" extra of
 * RmsAlertDialog (see RmsAlertDialog.modeOf).
 */
public enum SessionEvent {
    UNKNOWN,
    FIRST_EXECUTE,
    LTE_CHARGE,
    CLOSE_TOPAPPS,
    CLIENT_VOLUME,
    VIEWER_AUDIO,
    ADD_CHANNEL,
    USER_AGREEMENT,
    CHANNEL_REQUESTING,
    CHANNEL_ACCEPT,
    CHANNEL_REJECTED,
    CHANNEL_STOPPED,
    CONNECTING,
    DISCONNECT,
    WIFI_TO_LTE,
    WIFI_TO_LTE_RCS,
    NO_LTEZONE,
    NO_LTEZONE_REMOTE,
    CALL_ENDED,
    CONNECTION_FAIL,
    DISCONNECTED_BY_PEER,
    DISCONNECTED_BY_ERROR,
    VOLUME,
    RECONNECT,
    RECONNECT_RCS,
    SWITCH_TO_VOICE_CALL,
    RMS_SERVER_ERROR
}
