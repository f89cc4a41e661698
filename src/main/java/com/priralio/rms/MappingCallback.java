package com.priralio.rms;

/**
 * Passed to PortMapper.start and kept as its callback.
 */
public interface MappingCallback {
	void onComplete();
}
