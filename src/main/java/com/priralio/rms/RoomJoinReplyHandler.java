/*
 * Handles replies to the room create request, type 11, parsed as a JSON array. 11001 sends the
 * pending request to handleRegister; any other code acts only if the request was still pending and
 * removal succeeds. A nonzero code fails the attempt, and 11102 also asks the server to remove the
 * stored room. Code 0 stores the room id, key and relay address from element 4, saves the room id
 * and connects to the relay. Replies with no pending request are ignored.
 */
package com.priralio.rms;

import java.net.DatagramPacket;

import org.json.JSONArray;
import org.json.JSONObject;

final class RoomJoinReplyHandler implements PacketHandler
{
    final UdpConnectionBuilder session;
    
    RoomJoinReplyHandler( UdpConnectionBuilder session )
    {
        this.session = session;
    }
    
    public void reset() { }
    
    public void handleReply( String message )
    {
        try {
            JSONArray jsonArray = new JSONArray(message);
            
            int	resultCode = UdpConnectionBuilder.getResultCode(jsonArray);
            
            // Retry config is applied for every result code, before the code is looked at.
            UdpConnectionBuilder.applyRetryConfig( jsonArray);
            
            if( resultCode == 11001 ) {
            	session.handleRegister( session.findRequest(11));
            } else {
	            // Acts only when removeRequest(11) reports true, so a second reply to the same
	            // request does nothing.
	            if( session.removeRequest(11) ) {
	            	if( resultCode != 0 ) {
	            		session.notifyConnectionFail( resultCode );
	            		
	            		if( resultCode == 11102 ) {
	            			// After 11102 is reported, the server is asked to remove the stored room,
	            			// or 10001 if none is stored.
	            			session.sendMessage( session.mProtocol.buildRemoveRoom( RmsApplication.getDefaultPreferences().getInt("roomid", 10001 )) );
	            		}
	            	} else {
	            		// Details are read only on success; a missing element or field is caught
	            		// below and only logged.
	            		JSONObject json = jsonArray.getJSONObject(4);
	            		
	            		session.mRoomId         = json.getInt("roomId");
	            		session.mRoomKey			= json.getString("key");
	            		session.mRelayHost              = json.getString("ip");
	            		session.mRelayPort               = json.getInt("port");
	            		
	            		// Saved under "roomid", the key the 11102 branch reads later.
	            		RmsApplication.putDefaultInt("roomid", session.mRoomId );
	            		session.connectToRelay(true);
	            	}
        		}
        	}
        } catch (Exception e) {
        	session.logError( e.getMessage() );
        }
    }
    
    public void handlePacket( DatagramPacket packet )
    {
        handleReply( new String(packet.getData(), 0, packet.getLength()) );
    }
    
    /**
     * A timeout removes the pending request and fails with 9004.
     */
    public void onTimeout()
    {
        session.removeRequest(11);
        session.notifyConnectionFail( 9004 );
        
    }
    
}
