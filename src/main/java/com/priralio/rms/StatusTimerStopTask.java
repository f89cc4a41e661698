/*
 * Wraps stopStatusTimer as a Runnable that can be posted, reading the service's statusTimer field
 * first to skip the call when it is unset.
 */
package com.priralio.rms;

/**
 * Stops the status timer, but only if a timer is currently set.
 */
final class StatusTimerStopTask implements Runnable {

	final RmsService service;

	StatusTimerStopTask(RmsService service) {
		this.service = service;
    }
    
    public final void run() {
        if(service.statusTimer != null)
        {
            service.stopStatusTimer();
        }    
    }
}
