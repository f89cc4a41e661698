/*
 * Timed announce message that tells every known peer address the link is up. When due, it checks
 * the failure count, reschedules itself one TRY_INTERVAL ahead and runs three rounds over
 * session.addresses. Each round sends "CONNECTED PUBLIC" to the first address and "CONNECTED
 * PRIVATE" to the rest, each with a time stamp, sleeping 50 ms after each send. It returns false
 * when checkFailures refuses or when no send in all three rounds succeeded, and true otherwise,
 * including when it is not yet due. Checked exceptions from lookup or sending are thrown on
 * unchanged.
 */
package com.priralio.rms;

import android.os.SystemClock;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

final class ConnectedAnnounceTask extends TimedMessage
{
    final UdpConnectionBuilder session;
    
    ConnectedAnnounceTask( UdpConnectionBuilder session )
    {
        // Registers as request type 4; the true flag and 1000 are passed on to TimedMessage.
        super( session, 4, true, 1000 );
        this.session        = session;
    }
    
    final boolean trySend()
    {
        try {
            boolean noneSent = true;
            
            // Before nextTimeMs nothing is sent and the task reports success, so it stays queued.
            if( SystemClock.elapsedRealtime() >= nextTimeMs )
            {
                if( !checkFailures() )
                    return false;
                
                // Rescheduled before sending, so the interval counts from the start of this burst,
                // not from its end.
                nextTimeMs  = SystemClock.elapsedRealtime() + UdpConnectionBuilder.TRY_INTERVAL;
                
                // Three rounds send each address three messages; with two addresses that is six
                // sends and about 300 ms of sleeps.
                for( int j=0; j < 3; j++ )
                {
                    
                    for( int i=0; i < session.addresses.size(); i++ )
                    {
                        String address  = (String) session.addresses.get(i);
                        // Entries are "host" + ADDRESS_SEPARATOR + "port"; anything that does not
                        // split into exactly two parts is skipped with no send and no sleep.
                        String[] parts  = address.split( UdpConnectionBuilder.ADDRESS_SEPARATOR );
                        if( parts.length == 2 )
                        {
                            // Position in the list decides the label: index 0 is announced as
                            // public, every other index as private.
                            boolean onPublic = (i == 0);
                            // "PUBLIC " keeps a trailing space so both labels are seven
                            // characters, which leaves two spaces before the time in the public
                            // message.
                            String message = String.format("CONNECTED %s %s"
                                                        ,(onPublic) ? "PUBLIC " : "PRIVATE"
                                                     ,new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()));
                            
                            // noneSent stays true only if no send in the round succeeded, and
                            // the task then returns false.
                            if( session.sendTo( message, InetAddress.getByName(parts[0]), Integer.parseInt(parts[1]) ) )
                                noneSent = false;
                            
                            try {
                                // An interrupt during the pause is only logged; the loop keeps
                                // sending.
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }              
                        }
                        
                    }
                                    
                }
                
                if( noneSent )
                    return false;
            }
            
            return true;
        } catch (Throwable thrown) {
            // rethrowUnchecked never returns; the throw keyword only ends the method without a
            // return value.
            throw rethrowUnchecked(thrown);
        }
    }

    
    public final String toString()
    {
        return "CONNECTED";
    }

    // passes checked exceptions from address lookup and sending through unchanged
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked( Throwable thrown ) throws T
    {
        throw (T) thrown;
    }
}
