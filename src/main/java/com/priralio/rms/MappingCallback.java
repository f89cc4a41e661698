package com.priralio.rms;

/**
 * Passed to PortMapper.start2 and kept as its callback.
 */
public interface MappingCallback {
	void onComplete();
}
