/*
 * Rebuilds the service's client state from the session. It resets and empties the client set,
 * reapplies the session's service list, refreshes devices, sets inviteState to 1 and then restores
 * the session's pending devices.
 */
package com.priralio.rms;

final class RestartRunnable implements Runnable
{
    final UdpConnectionBuilder session;
    
    RestartRunnable( UdpConnectionBuilder session )
    {
        this.session = session;
    }

    public void run() {
        RmsService.getInstance().clientSet.reset();
        RmsService.getInstance().clientSet.clients.clear();
        
        RmsService.getInstance().setServices(session.serviceList);
        RmsService.getInstance().refreshDevices();
        
        // Set before devices are restored; the next InviteTask reads this value and puts it back
        // to 0.
        RmsService.getInstance().inviteState = 1;
        
        RmsService.getInstance().restoreDevices( session.pendingDevices );
	}
    
}
