/*
 * Runs one status step. While the reporter is busy it only schedules the next run. A non-agent
 * host whose call has ended disconnects, unless call checking is disabled in settings. Otherwise
 * it reports code 1 as host or 2 as client; once the reporter has reported, a host sends HANDSHAKE
 * to ALL while a client returns before onConnected.
 */
package com.priralio.rms;

final class ServiceStatusTask implements Runnable {

    final RmsService service;
    
	ServiceStatusTask(RmsService service) {
		this.service = service;
    }

	@Override
	public final void run() {
        
        if (service.statusReporter.isBusy()) {
            service.statusTimer.scheduleNext();
            return;
        }
        if ((!RmsSettings.isCallCheckDisabled()) && (!service.isAgentMode()) && (service.isServiceHost())) {
            if (service.callStateManager.isCalling() == false) {
                service.writeLog("connection was disconnected.");
                service.disconnect();
                return;
            }
        }

        if (service.isServiceHost()) {
            service.statusReporter.report((byte) 1);
        }
        else
        {
            service.statusReporter.report((byte) 2);
        }

        // Because of this early return, a client that has reported does not reach onConnected() in
        // this run.
        if (service.statusReporter.hasReported()) {
            // HANDSHAKE 메시지를 보냄
            if (!service.isServiceHost())
                return;
            service.sendMessage("HANDSHAKE", "ALL", RmsBase.getStatusJson());
        }

        service.serviceMode.onConnected();

    }
}
