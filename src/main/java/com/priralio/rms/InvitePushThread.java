/*
 * When started, it runs the invite handler's handleReply off the thread that received the push.
 * The handler for key 12 is read from the session map only at run time, and the message text
 * passes through unchanged.
 */
package com.priralio.rms;

/**
 * Passes a pushed message to the type-12 (invite) handler on its own thread; dropped if no handler is
 * registered.
 */
final class InvitePushThread extends Thread
{
    final UdpConnectionBuilder session;
    final String        message;
    
    InvitePushThread( UdpConnectionBuilder session, String message )
    {
        this.session        = session;
        this.message     = message;
    }
    
    public void run()
    {
        PacketHandler handler   = (PacketHandler) session.handlers.get(12);
        
        if( handler != null )
        {
            session.logInfo("<== push " + message);
            handler.handleReply( message );
        }
    }
}
