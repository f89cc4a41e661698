/*
 * Base for one-shot request threads: run sends the string from buildRequest to the service's
 * server address and port over a fresh DatagramSocket and waits for one reply, retrying on
 * timeout. A reply goes to handleResponse, which subclasses override; onFinished is called only
 * when every try timed out or an error occurred, never after a reply. The shared
 * UdpConnectionBuilder, when present, is asked for a heartbeat around these outcomes.
 */
package com.priralio.rms;

import com.priralio.rms.message.MessageBuilder;
import com.priralio.rms.message.ResultMessages;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.json.JSONArray;

abstract class UdpRequestThread extends Thread {
	final RmsServer server;
    DatagramSocket socket = null;

	UdpRequestThread(RmsServer owner) {
		super();
        server = owner;
	}

    @Override
	public void run() {
		try {
			// Replies longer than 2048 bytes are truncated to the buffer.
			byte[] responseBuffer = new byte[2048];
			DatagramPacket response = new DatagramPacket(responseBuffer, responseBuffer.length, InetAddress.getByName(server.service.getServerAddress()), server.service.getServerPort());

	        socket = new DatagramSocket();
	        // Each try waits at most TRY_INTERVAL ms, so a silent server costs about TRY_COUNT
	        // times that before onFinished.
	        socket.setSoTimeout(UdpConnectionBuilder.TRY_INTERVAL);

			for (int retry=UdpConnectionBuilder.TRY_COUNT; retry>0; retry--) {
			    try {
                    if (socket == null) {
                        throw new IOException("null socket");
                    }

                    // buildRequest is called again on every try; a null result ends the loop
                    // through the outer catch.
                    String token = buildRequest();
                    if (token == null) {
                        throw new IOException("null message");
                    }

	                RmsServer.logVerbose("==> server: " + token);
                    // Request and reply both use the platform default charset.
                    DatagramPacket request = new DatagramPacket(token.getBytes(), token.getBytes().length,
                    		InetAddress.getByName(server.service.getServerAddress()), server.service.getServerPort());
                    socket.send(request);
                    socket.receive(response);
                    String responseMessage = new String(response.getData(), 0, response.getLength());
                    RmsServer.logVerbose("<== server: " + responseMessage);

                    // The shared builder queues a heartbeat after a reply and after all tries
                    // time out. An error path skips this heartbeat.
                    if (server.udpConnectionBuilder != null) {
                    	server.udpConnectionBuilder.queueHeartbeat(false);
                    }
        	        socket.close();

        	        handleResponse(responseMessage);
			        return;
			    } catch (SocketTimeoutException e) {
					RmsServer.logInfo("retry");
			    }
			}

            if (server.udpConnectionBuilder != null) {
            	server.udpConnectionBuilder.queueHeartbeat(false);
            }
	        socket.close();
	        onFinished();
		} catch (Exception e) {
			// socket is still null when the address lookup above throws before it is created.
			if (socket != null) {
		        socket.close();
			}
	        onFinished();
            SafeLog.error(RmsServer.TAG, SafeLog.getStackTrace(e));
		}
	}

	abstract String buildRequest();

    void handleResponse(String responseMessage) {
        try {
        	JSONArray response = new JSONArray(responseMessage);

            // Passes the reply to UdpConnectionBuilder.applyRetryConfig before reading the result
            // code; overrides that skip super skip both.
            UdpConnectionBuilder.applyRetryConfig(response);

            int returnValue = MessageBuilder.getResultCode(response);
            if (returnValue != 0) {
                RmsServer.logError("response code : " + returnValue + ":" + ResultMessages.getMessage(returnValue));
            }
        } catch (Exception e) {
        	SafeLog.error(RmsServer.TAG, SafeLog.getStackTrace(e));
        }
    }

    void onFinished() {
    	// subclass will override
    }
}
