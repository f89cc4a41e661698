/*
 * Waits for one TCP peer on the same port number as the session's UDP socket. It then stores the
 * connection and its local and remote address and port in the session and signals the connection
 * made. If the session is closing by then, both sockets are closed instead.
 */
package com.priralio.rms;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;

final class TcpServerThread extends Thread {
	final UdpConnectionBuilder session;
	ServerSocket serverSocket = null;

	TcpServerThread(UdpConnectionBuilder mgr) {
		super();
		session = mgr;
	}

	public final void run() {
		try {
			// Cleared first, so a failed or timed-out accept leaves no stale socket.
			session.mTcpSocket = null;
			serverSocket = new ServerSocket(session.mSocket.getLocalPort());
			serverSocket.setReuseAddress(true);
			// accept gives up after 10000 ms with SocketTimeoutException, which is handled below
			// as failure 4007 unless the session is closing.
			serverSocket.setSoTimeout(10000);
			session.mTcpSocket = serverSocket.accept();
			if (session.mClosing) {
				session.mTcpSocket.close();
				serverSocket.close();
			} else {
				session.mTcpSocket.setTcpNoDelay(true);
				session.logInfo("[TCP] server thread, connected to..."
						+ session.mTcpSocket.getInetAddress().toString()
						+ ", my address = "
						+ session.mTcpSocket.getLocalAddress().toString());

				session.mLocalAddr = session.mTcpSocket.getLocalAddress()
						.getHostAddress();
				session.mLocalPort = session.mTcpSocket.getLocalPort();
				session.mPublicAddr = session.mTcpSocket.getInetAddress()
						.getHostAddress();
				session.mPublicPort = session.mTcpSocket.getPort();
				session.notifyMade();

				serverSocket.close();
			}
		} catch (BindException e) {
			session.logError("[TCP] server thread, bind exception "
					+ SafeLog.getStackTrace(e));
		} catch (Exception e) {
			session.logError("[TCP] server thread, exception "
					+ SafeLog.getStackTrace(e));
			if (serverSocket != null) {
				try {
					serverSocket.close();
				} catch (IOException ex) {
					session.logError("[TCP] server thread, " + SafeLog.getStackTrace(ex));
				}
			}
			if (!session.mClosing) {
				session.notifyConnectionFail(4007);
			}
		}
	}
}
