/*
 * Carries RTP as UDP datagrams, one per send, with the 12-byte header from the connection's
 * template followed by up to 1380 payload bytes. The same two DatagramPacket objects are reused
 * for every call. Their data is pointed at the template or the caller's array just before each
 * send or receive, and the destination comes from setRemoteAddress.
 */
package com.priralio.rms;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;

final class UdpTransport implements RtpTransport {
   final RtpConnection connection;
   byte[] placeholder;
   DatagramSocket socket;
   DatagramPacket receivePacket;
   DatagramPacket sendPacket;

   UdpTransport(RtpConnection connection, DatagramSocket socket) {
      this.connection = connection;
      // A one-byte placeholder gives both packet constructors a valid array until setData replaces
      // it.
      this.placeholder = new byte[1];
      this.socket = socket;
      this.sendPacket = new DatagramPacket(this.placeholder, 0);
      this.receivePacket = new DatagramPacket(this.placeholder, this.placeholder.length);

      try {
         if (this.socket.getSendBufferSize() < 524288) {
            this.socket.setSendBufferSize(524288);
         }

         if (this.socket.getReceiveBufferSize() < 524288) {
            this.socket.setReceiveBufferSize(524288);
         }
      } catch (Exception e) {
         Log.e(RtpConnection.logTag, "RtpUdpSocket exception : " + Log.getStackTraceString(e));
      }
   }

   @Override
   public final int send(Packet packet) throws IOException {
      RtpReorderer reorderer = (RtpReorderer) this.connection.trackHandlers.get(Byte.valueOf(packet.channel.getPayloadType()));
      ByteBuffer packetBuffer = packet.buffer;
      // At most 1380 bytes per datagram. Called repeatedly on one 3000-byte packet, it sends 1380,
      // 1380, then 240, setting the marker bit only on the last chunk.
      int payloadLength = 1380;
      if (packetBuffer.remaining() > payloadLength) {
         this.connection.buffer.put(1, reorderer.payloadType);
      } else {
         this.connection.buffer.put(1, (byte) (reorderer.payloadType | 128));
         payloadLength = packetBuffer.remaining();
      }

      this.connection.buffer.putShort(2, (short) (reorderer.expectedSequence & '\uffff'));
      // The payload sits right after the 12-byte header, so the datagram is 12 + payloadLength
      // bytes.
      packetBuffer.get(this.connection.buffer.array(), 12, payloadLength);
      this.sendPacket.setData(this.connection.buffer.array(), 0, 12 + payloadLength);
      this.socket.send(this.sendPacket);   // udp socket send

      try {
         // Pauses 1 ms after each datagram. An interruption is only logged and the send still
         // counts.
         Thread.sleep(1L);
      } catch (InterruptedException ex) {
         Log.d(RtpConnection.logTag, "RtuUdpSocket.write.sleep exception" + ex.getMessage());
      }

      if (!reorderer.receiveMode) {
         reorderer.advanceSequence(); // calculate next sequence number only for send packet
      }

      // The reported size includes the 12 header bytes.
      reorderer.notifySent(12 + payloadLength);
      if (this.connection.debug) {
         Log.d(RtpConnection.logTag, "rtp packet send " + payloadLength + " bytes, seq=" + reorderer.expectedSequence + ", timestamp=" + this.connection.buffer.getInt(4));
      }

      return payloadLength;


   }

   @Override
   public final int receive(byte[] bytes) throws IOException {
      // The caller's array must hold at least 4096 bytes, or setData throws
      // IllegalArgumentException.
      this.receivePacket.setData(bytes, 0, 4096);
      this.socket.receive(this.receivePacket);
      // Returns the whole datagram length, header included.
      return this.receivePacket.getLength();
   }

   @Override
   public final void setTimeout() {
      try {
         this.socket.setSoTimeout(2000);
      } catch (SocketException e) {
         Log.e(RtpConnection.logTag, "RtpUdpSocket exception : " + Log.getStackTraceString(e));
      }

   }

   @Override
   public final void setRemoteAddress(SocketAddress address) {
      // Each send goes to this address, so connectTo must run before the first send unless the
      // socket itself is connected.
      this.sendPacket.setSocketAddress(address);
   }

   @Override
   public final boolean isStream() {
      return false;
   }

   @Override
   public final boolean isClosed() {
      return this.socket.isClosed();
   }

   @Override
   public final void closeSocket() {
      this.socket.close();
   }
}
