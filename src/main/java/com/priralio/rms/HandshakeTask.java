/*
 * Timed message, request type 5, that sends "HANDSHAKE " plus the session cookie as a datagram to
 * the relay socket address. Once due it either gives up when checkFailures refuses or sends and
 * schedules the next try one TRY_INTERVAL later.
 */
package com.priralio.rms;

import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;

final class HandshakeTask extends TimedMessage
{
    final UdpConnectionBuilder session;
    
    HandshakeTask( UdpConnectionBuilder session )
    {
        super( session, 5 );
        this.session = session;
    }
    
    final boolean trySend()
    {
        boolean ret = true;
        
        // Before nextTimeMs it sends nothing and returns true, so the task stays queued.
        if( SystemClock.elapsedRealtime() >= nextTimeMs )
        {
            if( !this.checkFailures() )
            {
                ret = false;
            }
            else
            {
                nextTimeMs = SystemClock.elapsedRealtime() + UdpConnectionBuilder.TRY_INTERVAL;
                
                final byte[] bytes = toString().getBytes();
                try {
                    // A send failure is only logged; the method still returns true and the next
                    // try comes after the interval.
                    session.sendPacket( new DatagramPacket(bytes, bytes.length, session.mRelaySocketAddress) );
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        return ret;
    }
    
    public final String toString()
    {
        return "HANDSHAKE " + session.mCookie;
    }
 
}
