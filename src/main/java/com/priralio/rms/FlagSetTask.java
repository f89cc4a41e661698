/*
 * Runnable that sets the static RmsApplication.pushExpireFlag to true when run.
 */
package com.priralio.rms;

final class FlagSetTask implements Runnable {
    final RmsService service;

    FlagSetTask(RmsService service) {
        this.service = service;
    }

    public final void run() {
        RmsApplication.pushExpireFlag = true;
    }
}
