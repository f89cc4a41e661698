/*
 * Connects a TCP client socket to the given host and port with a 10-second timeout, retrying once
 * at once after a failure. On success, unless the session is closing, it sets up the socket,
 * stores it in the session and reports the link as made. If closing began during the connect, the
 * socket is closed with no report. After the second failure it fails with 4007 unless the session
 * is closing.
 */
package com.priralio.rms;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

final class TcpClientConnectThread extends Thread
{
    
    final UdpConnectionBuilder      session;
    final String        host;
    final int           port;
    
    TcpClientConnectThread( UdpConnectionBuilder session, String host, int port )
    {
        this.session        = session;
        this.host        = host;
        this.port        = port;
    }
    
    public void run()
    {
        // Allows exactly one retry.
        boolean bRetry = true;
        
        // Runs at most twice: the first exception clears bRetry and loops again, and the second
        // reports failure and breaks.
        while( true ) {
            try
            {
                Socket connectedSocket = new Socket();
                connectedSocket.connect( new InetSocketAddress(InetAddress.getByName(host), port), 10000 );
                
                // Closing checked after the blocking connect; the socket is closed and the thread
                // ends through the final break.
                if( session.mClosing ) {
                    connectedSocket.close();
                } else {
                    connectedSocket.setSoLinger(true, 0);
                    connectedSocket.setReuseAddress(true);
                    connectedSocket.setTcpNoDelay(true);
    
                    session.mTcpSocket    = connectedSocket;
                    session.logInfo("[TCP] client, connected to..." + session.mTcpSocket.getInetAddress().toString());
                    
                    session.notifyMade();
                    break;
                }
            }
            catch( Exception exp )
            {
                session.logError("[TCP] client exception " + SafeLog.getStackTrace(exp));
                
                if( bRetry ) {
                    session.logError("[TCP] client retry");
                    bRetry = false;
                    // Retries at once, with no delay between attempts.
                    continue;                    
                }
                
                // No failure is reported if the session began closing.
                if( !session.mClosing )
                    session.notifyConnectionFail( 4007 );
                
            }
            
            // Reached after a closed socket or the final failure, ending the thread.
            break;
        }
        
    }

}
