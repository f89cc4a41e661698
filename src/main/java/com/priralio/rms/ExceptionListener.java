/*
 * Callbacks for a Connection failure and for a receive timeout on that connection.
 */
package com.priralio.rms;

public interface ExceptionListener {

	public abstract void onConnectionException(Connection connection);

	public abstract void onConnectionReceiveTimeout(Connection connection);
}
