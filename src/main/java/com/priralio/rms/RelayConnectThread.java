/*
 * Opens the TCP link to the relay with a 10-second connect timeout. If the session began closing
 * during the connect, the socket is closed and nothing is reported. Otherwise it sets up the
 * socket, stores it in the session, switches the shared relayMode flag on, reports the link as
 * made and optionally queues an invite. Any exception fails the attempt with 201.
 */
package com.priralio.rms;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Connects to the relay whose host and port were stored in mRelayHost and mRelayPort by the room join
 * or invite reply.
 */
final class RelayConnectThread extends Thread
{
    final UdpConnectionBuilder session;
    final boolean       inviteRemote;
    
    RelayConnectThread( UdpConnectionBuilder session, boolean bInviteRemote )
    {
        this.session        = session;
        inviteRemote = bInviteRemote;
    }
    
    public void run()
    {
        Socket connectedSocket  = new Socket();
        try
        {
        	InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(session.mRelayHost), session.mRelayPort);
    		session.logInfo("connecting to relay server : " + address.toString());
        	
        	// Blocks this thread for up to 10000 ms.
        	connectedSocket.connect( address, 10000 );

        	// Checked after the blocking connect, since closing may have begun during the wait; in
        	// that case no notification is sent.
        	if( session.mClosing ) {
        		connectedSocket.close();
        	} else {
	            // Linger on with a zero timeout makes a later close reset the connection at once
	            // instead of a graceful shutdown.
	            connectedSocket.setSoLinger(true, 0);
	            connectedSocket.setReuseAddress(true);
	            connectedSocket.setTcpNoDelay(true);
	
	            session.mTcpSocket    = connectedSocket;
	            
	            // relayMode is static, so it is shared by every session, not only this one.
	            UdpConnectionBuilder.relayMode     = true;
	            session.notifyMade();
	            
	            if( inviteRemote ) {
	            	session.logInfo("connected to relay server, invite remote.");
	                session.registerRequest( new InviteTask(session) );
	            }
        	}
        }
        catch( Exception exp )
        {
			session.logError("exception in connecting to relay server " + SafeLog.getStackTrace(exp));
			// Sent whether or not the session is closing.
			session.notifyConnectionFail( 201 );
        }
    }
    
}
