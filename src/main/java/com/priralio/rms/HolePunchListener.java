/*
 * Handles hole-punching datagrams from peers. It prefers one address scope, private unless the
 * network type is 3, and once a reply in that scope has arrived it ignores replies from the other
 * scope. A plain message is answered with the message plus the sender's ip:port and "ACK", while a
 * received ACK tells this side its own address as the peer saw it. Packets are counted per source
 * address, and the second packet from the same address fixes the peer's public address and port.
 * The first such match cancels pending work, and a host then starts a handshake. Every accepted
 * packet ends with sendConnectionResult(4).
 */
package com.priralio.rms;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.HashMap;

final class HolePunchListener implements PacketHandler
{
    final UdpConnectionBuilder session;
    /**
     * Set once a reply in the preferred scope arrives; reset clears it.
     */
    boolean		matched;
    AddressScope 	scope;
    /**
     * Maps the hash of a source InetAddress to the number of packets seen from it; the port is not
     * part of the key.
     */
    HashMap         hitCounts;
    
    HolePunchListener( UdpConnectionBuilder session )
    {
        this.session    = session;
        matched = false;
        scope	= AddressScope.PRIVATE;
        hitCounts = new HashMap();
    }
    
    public void reset()
    {
        matched = false;
        scope	= AddressScope.PRIVATE;
        
        // When getNetworkType() returns 3, public-scope replies are preferred instead.
        if( RmsService.getInstance().getNetworkType() == 3 )
            scope = AddressScope.PUBLIC;
        
        hitCounts.clear();
    }
    
    /**
     * Unused for this handler; all work happens in handlePacket.
     */
    public void handleReply( String message )
    {
        SafeLog.error( UdpConnectionBuilder.TAG, "not implemented" );
    }
    
    public void handlePacket( DatagramPacket packet )
    {
        // Any incoming punch packet removes request 3, whatever its scope.
        session.removeRequest(3);
        
        String message = new String(packet.getData(), 0, packet.getLength());
        String[] arrays = message.split(" ");
        
        // The second space-separated token gives the scope; anything other than exactly "PUBLIC",
        // including a one-word message, counts as private.
        AddressScope tag = (arrays.length >= 2 && "PUBLIC".equals(arrays[1])) ? AddressScope.PUBLIC: AddressScope.PRIVATE;
        
        boolean placed	= (tag == scope);
        
        
        // Until a preferred-scope reply has arrived, replies from either scope are processed;
        // after that, other-scope replies are dropped here.
        if( placed )
        {
            matched = true;
        }
        else if( matched )
        {
            //#ignore reply message from wrong scope
            return;
        }
        
        arrays = message.split(" ");
        // A message is an ACK only with at least three tokens and "ACK" as the last one; anything
        // else gets answered.
        boolean bAck = (arrays.length >= 3 && "ACK".equals(arrays[arrays.length-1])) ? true: false;
        
        if( !bAck ) {
            try
            {
                String reply	= message + " " + packet.getAddress().getHostAddress() + ":" + packet.getPort() + " " + "ACK";        
                session.sendTo(reply, packet.getAddress(), packet.getPort());
            }
            catch( IOException exp )
            {
                session.logError( SafeLog.getStackTrace(exp) );
            }
        }
        
        arrays = message.split(" ");
        // Reading the mapped address needs at least four tokens, a stricter test than the one used
        // to decide whether to answer.
        bAck = (arrays.length >= 4 && "ACK".equals(arrays[arrays.length-1]));
        
        if( bAck )
        {
            String[] addrs = null;
            String addrIP = null;
            
            addrs = arrays[3].split(":");
            if(  addrs.length == 2 )
            {
                addrIP = addrs[0];	
                session.mLocalAddr = addrIP;
                
                // A port that fails to parse keeps the previous mLocalPort while the address is
                // still updated.
                try { session.mLocalPort = Integer.parseInt( addrs[1] ); } catch( Exception err ) { }
            }
            
        }
        
        //#update list of hit addresses
        int ipHash = packet.getAddress().hashCode();
        Integer count = (Integer) hitCounts.get(ipHash);
        
        if( count != null )
            hitCounts.put(ipHash, count+1);
        else
            hitCounts.put(ipHash, 1);
        
        //#connected
        if( ((Integer) hitCounts.get(ipHash) ) > 1 )
        {
            session.mRelaySocketAddress     = packet.getSocketAddress();
            session.mPublicAddr			= packet.getAddress().getHostAddress();
            session.mPublicPort			= packet.getPort();
            
            // Pending requests are cancelled and the handshake started only while the session is
            // not yet marked connected.
            if( !session.mConnected )
            {
                session.cancelPending();
                session.logInfo("connected to..." + session.mPublicAddr + ":" + session.mPublicPort);
                
                if( UdpConnectionBuilder.isServiceHost() )
                {
                    // Does not queue a second handshake if one is already pending.
                    if( session.findRequest(5) == null )
                        session.registerRequest( new HandshakeTask(session) );
                }
            }
        }
        
        // Reached for every packet not dropped by the scope check.
        session.sendConnectionResult(4);
    }
    
    public void onTimeout()
    {
        if( UdpConnectionBuilder.isServiceHost() )
        {
            // A host falls back to address lookup when hole punching times out.
            session.startAddressLookup();
        }
        else
        {
            //#timeout for p2p connection
            session.notifyConnectionFail( 4002 );
            
            
        }
    }
    
}
