package com.priralio.rms;

import java.net.DatagramPacket;

import org.json.JSONArray;

final class ServiceReplyHandler implements PacketHandler
{
        
    final UdpConnectionBuilder session;
    
    ServiceReplyHandler( UdpConnectionBuilder session )
    {
        this.session = session;
    }
    
    public void reset() { }
    
    public void handleReply( String message )
    {
        try {
            JSONArray jsonArray = new JSONArray(message);
            
            int	resultCode = UdpConnectionBuilder.getResultCode(jsonArray);
            
            // Service info (from a reply that carries addresses) and retry config are applied
            // before the result code is handled.
            if( jsonArray.getJSONObject(4).has("PublicAddr") || jsonArray.getJSONObject(4).has("PrivateAddr") ) session.handleConnectionInfo( jsonArray );            
            UdpConnectionBuilder.applyRetryConfig( jsonArray);
            
            switch( resultCode )
            {
            // Devices from the pending type-3 request are carried over and a heartbeat queued
            // before the request is removed.
            case 3301:
                DeviceInfoMessage request   = (DeviceInfoMessage) session.findRequest(3);
                
                if( request != null )
                {
                    session.addRequestedDevices( request.devices );
                    session.queueHeartbeat(true);
                    session.removeRequest(3);                    
                }
                break;
            case 3001:                
                // The pending request is registered again; findRequest may return null.
                session.handleRegister( session.findRequest(3) );               
                break;
            case 3002:
            // Both codes end the pending request and report the code as the failure reason.
            case 3401:
                session.removeRequest(3);
                session.notifyConnectionFail(resultCode);
                break;
            case 3302:
            	// ignore
                break;
            // Any other code, including 0, queues a heartbeat. A join is sent only when element 3
            // is "req".
            default:
                session.queueHeartbeat(true);
                if( "req".equals(jsonArray.getString(3)) )
                    session.registerRequest( new JoinRequest(session,false) );                                  
            }
            
        } catch (Exception e) {
            session.logError( SafeLog.getStackTrace(e) );           
        }
        
    }
    
    public void handlePacket( DatagramPacket packet )
    {
        handleReply( new String(packet.getData(), 0, packet.getLength()) );
    }
    
    public void onTimeout()
    {
        // A timeout is reported as 9004, as in the room and invite handlers.
        session.notifyConnectionFail( 9004 );
    }
}
