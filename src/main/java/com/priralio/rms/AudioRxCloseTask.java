/*
 * Requests closing the AUDIORX channel and sets the service's audioRxClosed flag, only when
 * channel 3 is connected.
 */
package com.priralio.rms;

final class AudioRxCloseTask implements Runnable {
    final RmsService service;

    AudioRxCloseTask(RmsService service) {
        this.service = service;
    }

    public final void run() {
        if (service.isChannelConnected((short) 3)) {
        	service.requestCloseChannel("AUDIORX");
        	service.audioRxClosed = true;
        }
    }
}
