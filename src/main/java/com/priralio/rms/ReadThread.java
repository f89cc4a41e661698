/*
 * Runs the receive loop of one Connection at maximum thread priority: it takes a free buffer from
 * the connection's read pool, fills it through read and hands it to onRead. Any exception,
 * including an interrupt while waiting for a buffer, is reported to the connection's exception
 * listener and ends the loop, after which the pool is emptied.
 */
package com.priralio.rms;

import android.util.Log;

import java.net.SocketException;
import java.nio.ByteBuffer;

public final class ReadThread extends Thread {
	final Connection connection;

	protected ReadThread(Connection connection) {
		super();
		this.connection = connection;
	}

	@Override
    public final void run() {
		setPriority(MAX_PRIORITY);
        while (!interrupted()) {
            try {
            	if (Connection.debugLogging)
            		Log.d(Connection.TAG, "Connection start read");
            	
                // Blocks while all pooled buffers are in use, so reading pauses until one is put
                // back.
                ByteBuffer readBuffer = (ByteBuffer)connection.readQueue.take();
                int bytesRead = connection.read(readBuffer);
                
            	if (Connection.debugLogging)
            		Log.d(Connection.TAG, "Connection " + bytesRead + " bytes read");
                
                // The buffer now belongs to onRead; this loop does not return it to the pool
                // itself.
                connection.onRead(readBuffer);
            } catch (InterruptedException ex) {
                Log.i(Connection.TAG, "Connection receive thread exception: " + ex.toString());
                connection.notifyException();
                break;
            }
            catch (SocketException ex) {
                Log.i(Connection.TAG, "Connection receive thread exception: " + ex.toString());
                connection.notifyException();
                break;
            }
            catch (Exception ex) {
                Log.i(Connection.TAG, "Connection receive thread exception: " + Log.getStackTraceString(ex));
                connection.notifyException();
                break;
            }
            
        }
        
        // Discards the free buffers left in the pool once the loop ends.
        connection.readQueue.clear();
    }
}
