/*
 * Runnable that captures one session event, its flag and its message at construction and replays
 * them unchanged to onAgentSessionEvent when run, so the call can be deferred.
 */
package com.priralio.rms;

final class ServiceEventTask implements Runnable {

    final SessionEvent event;
	final boolean flag;
	final String message;
    final RmsService service;
    
    ServiceEventTask(RmsService service, SessionEvent event, boolean flag, String message) {
		this.service = service;
        this.event = event;
        this.flag = flag;
        this.message = message;
    }
    
    public final void run()
    {
        service.onAgentSessionEvent(event, flag, message);
    }

}
