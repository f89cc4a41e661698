/*
 * Handles handshake traffic once a peer has answered. The first packet fixes the relay socket
 * address and cancels pending work, and a non-host side sends each packet back through
 * session.sendPacket. Every reply removes requests 3, 4 and 5 and stores the token that follows
 * the first ten characters. On the third packet it reports the link as made and starts counting
 * again; before that a host queues another HandshakeTask. On timeout a host restarts address
 * lookup while a client fails with 4002.
 */
package com.priralio.rms;

import java.io.IOException;
import java.net.DatagramPacket;

final class HandshakeReplyHandler implements PacketHandler
{
    final UdpConnectionBuilder session;
    /**
     * Counts handshake packets since the last reset or success; handlePacket raises it before
     * handleReply reads it.
     */
    int             packetCount;
    
    HandshakeReplyHandler( UdpConnectionBuilder session )
    {
        this.session    = session;
        packetCount = 0;
    }
    
    public final void reset()
    {
        packetCount = 0;
    }
    
    public final void handleReply( String message )
    {
        session.removeRequest(3);
        session.removeRequest(4);
        session.removeRequest(5);
        
        // With the count raised first, packets 1 and 2 take the host branch and packet 3 calls
        // notifyMade and resets the count to 0.
        if( packetCount >= 3 )
        {
            packetCount = 0;
            session.notifyMade();                        
        }
        else if( UdpConnectionBuilder.isServiceHost() )
        {
            session.registerRequest( new HandshakeTask(session) );
        }
        
        // Takes everything after the first ten characters, the length of "HANDSHAKE "; a reply
        // shorter than ten characters throws StringIndexOutOfBoundsException here.
        session.mAuthToken = message.substring(10);
        
    }
    
    public final void handlePacket( DatagramPacket packet )
    {
        packetCount++;
        
        // A null relay address means no packet has been accepted yet, so only the first packet
        // sets the peer and cancels pending requests.
        if( session.mRelaySocketAddress == null )
        {
            //#connected
            session.cancelPending();
            session.mRelaySocketAddress = packet.getSocketAddress();
            session.logInfo("connected to..." + session.mRelaySocketAddress.toString());
        }
        
        
        // Only the client side returns each handshake packet; the host relies on its own
        // HandshakeTask to keep sending.
        if( !UdpConnectionBuilder.isServiceHost() )
        {
            try {
                session.sendPacket(packet);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        handleReply( new String(packet.getData(), 0, packet.getLength()) );
    }
    
    public final void onTimeout()
    {
        if( UdpConnectionBuilder.isServiceHost() )
        {
            session.startAddressLookup();
        }
        else
        {
            //#timeout for p2p connection
            session.notifyConnectionFail( 4002 );
        }
        
    }
    
}
