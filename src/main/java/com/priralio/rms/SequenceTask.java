/*
 * Timed message, request type 11, whose text asks the protocol to create a room for the remote
 * devices plus one.
 */
package com.priralio.rms;

final class SequenceTask extends TimedMessage
{
    SequenceTask( UdpConnectionBuilder session )
    {
        super( session, 11 );
    }
    
    public final String toString()
    {
        return session.mProtocol.buildCreate( session.mRemoteDeviceList.size() + 1 );
    }
}
