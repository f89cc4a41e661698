/*
 * Handles invite traffic, parsed as a JSON array whose element 3 marks a request and element 4
 * carries the details. An incoming invite stores the room and relay details, adds each listed
 * device with status "requested" and queues a JoinRequest. A reply to our own InviteTask (request
 * type 12) applies the retry config and then acts on the result code. 7001 sends the pending
 * invite to handleRegister, 0 and 7302 record the invited devices, and other codes fail the
 * connection only while the service is not connected. After a successful or duplicate reply, any
 * devices still marked "need-invite" get a new InviteTask, so invites go out one round at a time.
 */
package com.priralio.rms;

import com.priralio.rms.message.Device;
import com.priralio.rms.message.DeviceList;
import com.priralio.rms.message.MessageBuilder;

import java.net.DatagramPacket;

import org.json.JSONArray;
import org.json.JSONObject;

final class InviteReplyHandler implements PacketHandler
{
    final UdpConnectionBuilder session;
    
    InviteReplyHandler( UdpConnectionBuilder session )
    {
        this.session = session;
    }
    
    public void reset() { }
    
    public void handleReply( String message )
    {
        try {
            
            JSONArray jsonArray = new JSONArray(message);
            
            // Element 3 equal to "req" marks a request from the remote side; any other value is
            // treated as a reply to our invite.
            boolean isReq                =  "req".equals(jsonArray.getString(3));
            JSONObject json = jsonArray.getJSONObject(4);
            
            if( isReq ) // invite request from remote
            {
                session.mRoomId         = json.getInt("roomId");
                session.mRoomKey			= json.getString("key");
                session.mRelayHost              = json.getString("ip");
                session.mRelayPort               = json.getInt("port");
                
                JSONArray devices = json.getJSONArray("dstctnList");
                
                // Each list entry supplies the number and id, while the type list is parsed once
                // from the outer object, so every device from one invite gets the same types.
                for( int i=0; i < devices.length(); i++ )
                {
                    String msisdn   = devices.getJSONObject(i).getString("dstctn");
                    String venderId = devices.getJSONObject(i).getString("dstuuid");
                    
                    session.logInfo("Invite : [" + msisdn + ", " + venderId + "]");
                    
                    Device device = new Device( msisdn, venderId, 0, "requested", MessageBuilder.parseTypeList(json) );   
                    RmsService.getInstance().clientSet.addClient(device);
                }
                
                // Joined only after every listed device has been added; true is passed to the
                // JoinRequest.
                session.registerRequest( new JoinRequest(session,true) );   
            }
            else
            {
                UdpConnectionBuilder.applyRetryConfig( jsonArray);
                
                int resultCode = UdpConnectionBuilder.getResultCode(jsonArray);
                
                // 7001 leaves the invite registered and hands it to handleRegister instead of
                // ending it.
                if (resultCode == 7001) {
                    session.handleRegister( session.findRequest(12));
                } else {
                    // Fetched before removal so the set of devices it last sent is still known.
                    final InviteTask lastInvite = (InviteTask) session.findRequest(12);
                    
                    session.removeRequest(12);
                    // No pending invite means this reply answers one already handled; nothing is
                    // added, but the need-invite check below still runs.
                    if( lastInvite == null )
                    {
                        //bypass duplicated response.
                        session.logInfo("duplicated invite response, ignore");
                    }
                    else
                    {
                        if (resultCode == 0 || resultCode == 7302) {
                            session.logInfo("add remote devices..");
                            // These are the devices the task picked in its last toString call,
                            // that is, the ones the server just answered for.
                            session.addRequestedDevices( lastInvite.devices );
                            
                            if( resultCode == 7302 ) {
                                session.refreshRemoteDeviceList( jsonArray );
                                                            
                                // After 7302 the list is refreshed from the reply; if no remote
                                // devices remain, the attempt fails with 7302 and no further
                                // invite is sent.
                                if( session.isRemoteDeviceListEmpty() ) {
                                    session.notifyConnectionFail( resultCode );
                                    return;
                                }
                            }
                        } else {
                            // Other codes end the attempt only while the service is not connected;
                            // an established connection just logs the error and keeps running.
                            if( !RmsService.getInstance().isConnected() ) {
                                session.notifyConnectionFail( resultCode );
                            } else {
                                session.logError("error invite reponse .. " + resultCode );
                            }
                            return;
                        }
                    }
                        
                    //#invite next device.
                    DeviceList	needInviteList = session.mRemoteDeviceList.filterByStatus( "need-invite" );
                    session.logInfo("need-invite devices..: " + needInviteList.toString() );
                    
                    if( !needInviteList.isEmpty() )
                    {
                        session.registerRequest( new InviteTask(session) );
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
    
    public void onTimeout()
    {
        // A timeout removes the invite and fails the attempt with 9004.
        session.removeRequest(12);
        session.notifyConnectionFail( 9004 );
    }
    
}
