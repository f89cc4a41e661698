/*
 * The socket layer behind RtpConnection, with TCP and UDP implementations. isStream also decides
 * RtpConnection.isServer, and so the header layout and chunk size.
 */
package com.priralio.rms;

import java.io.IOException;
import java.net.SocketAddress;

interface RtpTransport {
   int send(Packet packet) throws IOException;

   int receive(byte[] buffer) throws IOException;

   void setTimeout();

   void setRemoteAddress(SocketAddress address);

   boolean isStream();

   boolean isClosed();

   void closeSocket() throws IOException;
}
