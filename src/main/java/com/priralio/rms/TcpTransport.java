/*
 * Carries RTP over a TCP stream. Each frame is a 20-byte header, whose last two bytes give the
 * payload length, followed by that many payload bytes. send copies up to 1200 bytes of the packet
 * after the connection's shared header template and writes header and payload in one call. receive
 * reads the header, checks the length against the caller's array, then reads the payload. It
 * blocks until both are complete or the read times out.
 */
package com.priralio.rms;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;

final class TcpTransport implements RtpTransport {
   final RtpConnection connection;
   DataOutputStream output;
   DataInputStream input;
   ByteBuffer buffer;
   boolean closed;
   Socket socket;

   TcpTransport(RtpConnection connection, Socket socket) {
      this.connection = connection;
      this.output = null;
      this.input = null;
      this.buffer = ByteBuffer.allocateDirect(4096);
      this.closed = false;
      this.socket = socket;

      try {
         // The socket buffers are only raised to 524288 bytes, never lowered.
         if (this.socket.getSendBufferSize() < 524288) {
            this.socket.setSendBufferSize(524288);
         }

         if (this.socket.getReceiveBufferSize() < 524288) {
            this.socket.setReceiveBufferSize(524288);
         }

         this.input = new DataInputStream(socket.getInputStream());
         this.output = new DataOutputStream(socket.getOutputStream());
      } catch (IOException e) {
         Log.e(RtpConnection.logTag, "RtpTcpSocket exception: " + Log.getStackTraceString(e));
      }
   }

   private void readFully(byte[] bytes, int offset, int length) throws IOException {
      int readLength = 0;

      // A read may return fewer bytes than asked, so this loops until all arrive. End of stream
      // (-1) becomes a SocketException, so a closed peer surfaces as an I/O error.
      while (length > 0) {
         int count = this.input.read(bytes, offset + readLength, length);
         if (count == -1) {
            throw new SocketException("socket read failed");
         }

         length -= count;
         readLength += count;
      }

   }

   @Override
   public final int send(Packet packet) throws IOException {
      // A reorderer must already be registered for the channel's payload type.
      RtpReorderer reorderer = (RtpReorderer) this.connection.trackHandlers.get(Byte.valueOf(packet.channel.getPayloadType()));
      ByteBuffer packetBuffer = packet.buffer;
      // A call sends at most 1200 bytes and returns how many it took. Called repeatedly on one
      // 3000-byte packet, it sends 1200, 1200, then 600.
      int payloadLength = 1200;
      if (packetBuffer.remaining() > payloadLength) {
         this.connection.buffer.put(1, reorderer.payloadType);
      } else {
         // The marker bit (128) is set only on the chunk that empties the packet buffer.
         this.connection.buffer.put(1, (byte) (reorderer.payloadType | 128));
         payloadLength = packetBuffer.remaining();
      }

      // Only the low 16 bits are sent, so sequence 65536 goes out as 0.
      this.connection.buffer.putShort(2, (short) (reorderer.expectedSequence & '\uffff'));
      // Bytes 16-19 hold the target, the connection type and the payload length. receive relies on
      // bytes 18-19.
      this.connection.buffer.put(16, packet.target);
      this.connection.buffer.put(17, this.connection.type);
      this.connection.buffer.putShort(18, (short) payloadLength);
      // The bulk get advances packet.buffer, so the next call resumes after this chunk.
      packetBuffer.get(this.connection.buffer.array(), 20, payloadLength);
      this.output.write(this.connection.buffer.array(), 0, 20 + payloadLength);
      // The sequence advances only when the reorderer is not in receive mode.
      if (!reorderer.receiveMode) {
         reorderer.advanceSequence(); // calculate next sequence number only for send packet
      }

      // The reported size includes the 20 header bytes.
      reorderer.notifySent(20 + payloadLength);
      if (this.connection.debug) {
         Log.d(RtpConnection.logTag, "rtp packet send " + payloadLength + " bytes, seq=" + reorderer.expectedSequence + ", timestamp=" + this.connection.buffer.getInt(4));
      }
      return payloadLength;
   }

   @Override
   public final int receive(byte[] bytes) throws IOException {
      this.readFully(bytes, 0, 20);

      short payload16bits = 0;
      // Bytes 18-19 form a big-endian unsigned length. Example: 0x01, 0x2C gives 300, and the
      // method returns 320.
      int payload16bits1 = payload16bits | bytes[18] & 255;
      payload16bits1 <<= 8;

      payload16bits1 |= bytes[19] & 255;  // payload length
      // The payload must fit after the header. With a 4096-byte array that allows at most 4076
      // bytes.
      if (payload16bits1 > bytes.length - 20) {
         throw new SocketException("invalid payload length: " + payload16bits1);
      }
      readFully(bytes, 20, payload16bits1);
      return payload16bits1 + 20;
   }

   @Override
   public final void setTimeout() {
      try {
         // Makes blocking reads throw SocketTimeoutException after 2000 ms, which
         // RtpConnection.read absorbs.
         this.socket.setSoTimeout(2000);
      } catch (SocketException e) {
         Log.e(RtpConnection.logTag, "RtpTcpSocket exception : " + Log.getStackTraceString(e));
      }
   }

   @Override
   public final void setRemoteAddress(SocketAddress address) {
   }

   @Override
   public final boolean isStream() {
      return true;
   }

   @Override
   public final boolean isClosed() {
      return this.closed || this.socket.isClosed();
   }

   @Override
   public final void closeSocket() throws IOException {
      this.socket.close();
      this.closed = true;
   }
}
