/*
 * Timed message, request type 12, that invites every remote device still marked "need-invite" into
 * the current room on the current relay. Construction takes the service's inviteState for this
 * task and resets the service value to 0.
 */
package com.priralio.rms;

import com.priralio.rms.message.DeviceList;

final class InviteTask extends TimedMessage
{
    final UdpConnectionBuilder session;
    DeviceList      devices        = null;
    int             previousState  = 0;
    
    InviteTask( UdpConnectionBuilder session )
    {
        super( session, 12 );
        this.session           = session;
        
        // Every message this task builds carries the saved state, while the service value is
        // already 0 for any later task.
        previousState   = RmsService.getInstance().inviteState;
        RmsService.getInstance().inviteState = 0;
    }
    
    public final String toString()
    {
        // Recomputed on each send, so devices always holds the set sent most recently, which the
        // reply handler then records.
        devices	= session.mRemoteDeviceList.filterByStatus( "need-invite" );
        
        return session.mProtocol.buildInviteMessage( session.mRoomId, session.mRoomKey, session.mRelayHost, session.mRelayPort, devices.allDevices(), previousState );
    }
}
