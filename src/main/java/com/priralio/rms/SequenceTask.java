package com.priralio.rms;

final class SequenceTask extends TimedMessage
{
    final UdpConnectionBuilder session3;
    
    SequenceTask( UdpConnectionBuilder session_i )
    {
        super( session_i, 11 );
        session3 = session_i;
    }
    
    public final String toString()
    {
        // Counts remote devices plus this one, e.g. 2 remote devices give 3.
        return session3.mProtocol.buildJoinRequest( session3.mRemoteDeviceList.size() + 1 );
    }
}
