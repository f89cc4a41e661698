/*
 * Timer task that sends a relay keep-alive on each tick while its timer is in state 1.
 */
package com.priralio.rms;

import java.util.TimerTask;

final class KeepAliveTask extends TimerTask {
    final KeepAliveTimer owner;

    KeepAliveTask(KeepAliveTimer keepAliveTimer) {
        this.owner = keepAliveTimer;
    }

    @Override
    public final void run() {
        if (this.owner.getState() == 0 || this.owner.getState() != 1) {
            return;
        }
        if (RmsService.getInstance().isConnected()) {
            RmsService.getInstance().sendRelayKeepAlive();
        } else {
            // stop() cancels this task and its timer, so no further ticks run.
            this.owner.stop();
        }
    }
}
