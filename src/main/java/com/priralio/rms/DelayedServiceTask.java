/*
 * Runnable that forwards each run to the service's runDelayedTask on whichever thread executes it.
 */
package com.priralio.rms;

final class DelayedServiceTask implements Runnable {

    final RmsService service;
    
	DelayedServiceTask(RmsService service) {
		this.service = service;
    }

	@Override
	public final void run() {
    	service.runDelayedTask();
    }
}
