/*
 * Message stub that passes each incoming message string to the service's handleRmsMessage and
 * returns the service's result as the message id.
 */
package com.priralio.rms;

import com.priralio.rms.intf.RmsMessageStub;

public final class RmsMessageImpl extends RmsMessageStub {
    final RmsService service;

    RmsMessageImpl(RmsService rmsService) {
        this.service = rmsService;
        SafeLog.verbose(RmsService.TAG, "RmsMessageImpl created ");
    }

    @Override
    public final int getMessageId(String message) {
        return this.service.handleRmsMessage(message);
    }
}
