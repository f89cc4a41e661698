/*
 * The handler is fetched from session.handlers only when run starts, not at construction, so a
 * handler registered in between still gets the message. The raw string is logged and then passed
 * through unparsed.
 */
package com.priralio.rms;

/**
 * Passes a pushed message to the type-3 (conn) handler on its own thread; dropped if no handler is
 * registered.
 */
final class ConnectPushThread extends Thread
{
    final UdpConnectionBuilder session;
    final String        message;
    
    ConnectPushThread( UdpConnectionBuilder session, String message )
    {
        this.session        = session;
        this.message     = message;
    }
    
    public void run()
    {
        PacketHandler handler   = (PacketHandler) session.handlers.get(3);

        if( handler != null )
        {
            session.logInfo("<== push " + message);
            handler.handleReply( message );
        }
    }

}
