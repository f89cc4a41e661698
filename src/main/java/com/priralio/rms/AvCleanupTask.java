package com.priralio.rms;

/**
 * Stops the status timer, but only if a timer is currently set.
 */
final class AvCleanupTask implements Runnable {

	final RmsService service;

	AvCleanupTask(RmsService service) {
		this.service = service;
    }
    
    public final void run() {
        if(service.statusTimer != null)
        {
            service.stopStatusTimer();
        }    
    }
}
