/*
 * Reloads feature info only when the current info is empty. If the service reports that a version
 * check is required, it then zeroes the application's next-check time and registers a new
 * version-check intent for the service's own number.
 */
package com.priralio.rms;

final class ServiceRefreshTask implements Runnable {

	final RmsService service;

	ServiceRefreshTask(RmsService service) {
		this.service = service;
    }
    
    public final void run() {
        if(service.featureInfo.isEmpty()) {
            service.featureInfo = service.loadFeatureInfo();
        }

        if(service.isVersionCheckRequired())
        {
            // reset the next check time so the version check runs again
            RmsApplication.nextCheckVersionTime = 0;
            RmsApplication.registerCheckVersionIntent(service.getOwnNumber());
        }
    }
}
