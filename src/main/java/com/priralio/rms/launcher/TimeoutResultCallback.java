/*
 * On timeout, reports a false result to the service for the helper's type. It passes null in place
 * of the helper's channel.
 */
package com.priralio.rms.launcher;

final class TimeoutResultCallback implements TimeoutCallback {

    final CallAlertDialogHelper popupBuilder;

    TimeoutResultCallback(CallAlertDialogHelper helper) {
        super();
        this.popupBuilder = helper;
    }

    public final void onTimeout() {
        this.popupBuilder.service.onAlertDialogResult(
                this.popupBuilder.type, false, null);
    }
}
