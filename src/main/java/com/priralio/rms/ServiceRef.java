/*
 * Pairs a service with a receiver name and a retry counter that starts at zero.
 */
package com.priralio.rms;

final class ServiceRef {

	final RmsService service;
    public String name;
    public int retryCount;

    public ServiceRef(RmsService service, String receiver) {
        this.service = service;
    	this.name = receiver;
    	this.retryCount = 0;
    }
}
