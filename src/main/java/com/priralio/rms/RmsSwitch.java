/*
 * Holds the on/off flag for RMS and pushes each change to the service's server: on calls
 * startIfEnabled, off calls onDisconnect.
 */
package com.priralio.rms;

/**
 * Whether RMS is on ("no_rms" off). Turning it off ends the server registration, turning it on
 * registers again.
 */
final class RmsSwitch {
	final RmsService service;
	private boolean enabled = true;

	RmsSwitch(RmsService service) {
		this.service = service;
	}

	final boolean isEnabled() {
		return enabled;
	}

	final void setEnabled(boolean enabled) {
		this.enabled = enabled;
		// With no server yet, the flag is still stored, so restore can apply it later.
		if (service.rmsServer == null) {
			return;
		}
		if (enabled) {
			service.rmsServer.startIfEnabled();
		} else {
			service.rmsServer.onDisconnect();
		}
	}

	/**
	 * After a reconnect ended: applies the enabled state again, so the server link is back.
	 */
	final void restore() {
		setEnabled(enabled);
	}
}
