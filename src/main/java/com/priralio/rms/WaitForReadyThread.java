/*
 * Waits up to about five seconds for GCM registration, checking every 500 ms. On each pass it
 * first calls delay(1000) on the callback when one is given.
 */
package com.priralio.rms;

import android.os.SystemClock;

final class WaitForReadyThread extends Thread
{
    final UdpConnectionBuilder      session;
    final TimedMessage  callback;

    WaitForReadyThread( UdpConnectionBuilder session, TimedMessage callback )
    {
        this.session        = session;
        this.callback    = callback;
    }
    
    public void run()
    {
        try {
            // The body runs at least once; if registration never completes, the 500 ms sleeps end
            // the loop after about ten passes.
            final long	WAIT_TIMEOUT = 5000;
            long finishTime = SystemClock.elapsedRealtime() + WAIT_TIMEOUT;
            
            do {
                if( callback != null )
                    callback.delay(1000);
                
                Thread.sleep(500);
            } while( !RmsApplication.isGcmRegistered() && SystemClock.elapsedRealtime() < finishTime );
        } catch (InterruptedException e) {
            // An interrupt ends the wait early and is only logged.
            e.printStackTrace();
        }
    }
}
