/*
 * Drains one Connection's priority write queue. It writes the head packet, leaves it queued while
 * bytes remain, and once it is fully written removes it and returns it to its channel. Any
 * exception, including an interrupt while waiting, notifies the connection's exception listener
 * and stops the thread.
 */
package com.priralio.rms;

import android.util.Log;

import java.net.SocketException;

public final class WriteThread extends Thread {
	final Connection connection;

	protected WriteThread(Connection connection) {
		super();
		this.connection = connection;
	}

	@Override
	public final void run() {
		while (!interrupted())
			try {
				Packet writeData = null;

				if (Connection.debugLogging)
					Log.d(Connection.TAG, "Connection wait for buffer");

				// On an empty queue it blocks in take and puts the packet straight back, so the
				// packet stays in the queue while it is written over one or more passes.
				if (connection.writeQueue.isEmpty()) {
					writeData = (Packet) connection.writeQueue.take();
					connection.writeQueue.put(writeData);
				} else {
					writeData = (Packet) connection.writeQueue.peek();
				}

				if (Connection.debugLogging)
					Log.d(Connection.TAG, "Connection start writing " + writeData.buffer.limit() + " bytes");

				int bytesWritten = connection.write(writeData);

				if (Connection.debugLogging)
					Log.d(Connection.TAG, "Connection " + bytesWritten + " bytes written");

				// Only a fully drained buffer is removed and sent back to its channel; otherwise
				// the packet stays queued for another pass.
				if (writeData.buffer.remaining() == 0) {
					connection.writeQueue.remove(writeData);
					writeData.send();
				}

			} catch (InterruptedException ex) {
				Log.i(Connection.TAG, "Connection send thread exception: " + ex.toString());
				connection.notifyException();
				break;
			} catch (SocketException ex) {
				Log.i(Connection.TAG, "Connection send thread exception: " + ex.toString());
				connection.notifyException();
				break;
			} catch (Exception ex) {
				Log.i(Connection.TAG, "Connection send thread exception: " + Log.getStackTraceString(ex));
				connection.notifyException();
				break;
			}
	}
}
