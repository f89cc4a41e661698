/*
 * Runnable that calls restart() on the service passed in.
 */
package com.priralio.rms;

final class RestartTask implements Runnable {
    final RmsService service;

    RestartTask(RmsService service) {
        this.service = service;
    }

    public final void run() {
        service.restart();
    }
}
