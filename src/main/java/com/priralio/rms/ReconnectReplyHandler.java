/*
 * Handles replies to the reconnect request, type 10. A reply or timeout always removes the
 * request; only result code 0 calls notifyAvailable, and other codes or parse errors lead to no
 * notification.
 */
package com.priralio.rms;

import java.net.DatagramPacket;

import org.json.JSONArray;

final class ReconnectReplyHandler implements PacketHandler
{
    final UdpConnectionBuilder session;
    
    ReconnectReplyHandler( UdpConnectionBuilder session )
    {
        this.session = session;
    }
    
    public void reset() { }
    
    public void handleReply( String message )
    {
        // Removed before parsing, so a malformed reply still ends the request.
        session.removeRequest(10);
        
        try {
            JSONArray jsonArray = new JSONArray(message);
            int	resultCode = UdpConnectionBuilder.getResultCode(jsonArray);
            
            if (resultCode == 0) {
            	session.notifyAvailable();
            }
        } catch (Exception e) {
        	session.logError( e.getMessage() );
        }
    }
    
    public void handlePacket( DatagramPacket packet )
    {
        handleReply( new String(packet.getData(), 0, packet.getLength()) );
    }
    
    public void onTimeout()
    {
        // A timeout only drops the request; no failure is reported.
        session.removeRequest(10);

    }
    
}
