/*
 * Callbacks for one kind of reply: reset, text and raw packet forms of a reply, and a timeout.
 */
package com.priralio.rms;

import java.net.DatagramPacket;

interface PacketHandler {
    public abstract void	reset();
    public abstract void	handleReply( String message );
    public abstract void	handlePacket( DatagramPacket received );
    public abstract void 	onTimeout();
}
