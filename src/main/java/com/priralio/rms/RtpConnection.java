/*
 * Frames media packets as RTP over a TCP or UDP socket chosen at construction. One 4096-byte
 * header template in buffer is filled by startRtp and patched by the transport for each send, so
 * startRtp must run before any send. Incoming data flows through read, then onRead. read pulls one
 * packet into the caller's buffer and positions it past the header. onRead routes it by payload
 * type to the RtpReorderer registered through addPacketHandler, or else to the base class queue.
 * The stream side counts as server and uses a 20-byte header with 1200-byte chunks; UDP uses a
 * 12-byte header with 1380-byte chunks.
 */
package com.priralio.rms;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.HashMap;

public final class RtpConnection extends Connection {
    static String logTag = "RMS";

    /**
     * Turns on per-packet logging here and in both transports.
     */
    boolean debug = false;

    protected ByteBuffer buffer = null;

    private boolean reserved = false;

    /**
     * Maps payload type, boxed as Byte, to its RtpReorderer. onRead and both transports' send look
     * packets up here.
     */
    AbstractMap trackHandlers = new HashMap();
    
    protected RtpTransport transport;


    RtpConnection(Socket socket) {
        transport = new TcpTransport(this, socket);
        Log.i(logTag, "\n" + "RtpConnect : TCP");
    }

    RtpConnection(DatagramSocket socket) {
        transport = new UdpTransport(this, socket);
        Log.i(logTag, "\n" + "RtpConnect : UDP");
    }

    /**
     * Reads byte 17, which TcpTransport.send fills with the connection's type, so it only means
     * something for the 20-byte TCP header.
     */
    static byte getPayloadType(ByteBuffer byteBuffer) {
        return byteBuffer.get(17);
    }

    static int getPayloadLength(ByteBuffer byteBuffer) {
        int payloadLength = getHeaderLength(byteBuffer);

        // With the extension bit (16) set, the length comes from bytes 18-19, where the TCP
        // framing writes it. Otherwise it is everything after the header up to the limit. Example:
        // limit 512, no CSRC, no extension gives 512 - 12 = 500.
        if ((byteBuffer.get(0) & 16) != 0) {
            payloadLength = byteBuffer.getShort(18);
        } else {
            payloadLength = byteBuffer.limit() - payloadLength;
        }
        return payloadLength;
    }

    // fixed header, CSRC list and optional extension
    static int getHeaderLength(ByteBuffer byteBuffer) {
        // Example: the server template's first byte has CSRC count 0 and bit 16 set, and holds 4
        // at offset 14, giving 12 + 4 + 4 = 20, the TCP header size.
        int headerLength = 12;

        byte header = byteBuffer.get(0);
        int csrcCount = header & 15;

        if (csrcCount > 0) {
            headerLength += csrcCount * 4;
        }

        if ((header & 16) != 0) {
            headerLength = headerLength + 4 + byteBuffer.getShort(14);
        }

        return headerLength;
    }

    final void startRtp() {
        this.buffer = ByteBuffer.allocate(4096);
        this.buffer.position(0);

        // Both first bytes carry RTP version 2 in their top two bits. The server byte also sets
        // bit 16, the extension flag that getHeaderLength and getPayloadLength test.
        if (isServer()) {
            this.buffer.put((byte) Integer.parseInt("10010000", 2));
        } else {
            this.buffer.put((byte) Integer.parseInt("10000000", 2));
        }

        // Byte 1 and the sequence are placeholders that the transports overwrite for every packet.
        this.buffer.put((byte) 0);
        this.buffer.putShort((short) 0);   // Sequence 0 ~ 65535
        this.buffer.putInt(0);
        this.buffer.putInt(876156416); // SSRC

        if (isServer()) {

            // An absolute put, so the position stays at 12. An extension length of 4 is what makes
            // the server header 20 bytes long.
            this.buffer.putShort(14, (short) 4);  // extshort
        }

        try {
            startReader();
            startWriter();
        } catch (Exception e) {
            Log.e(logTag, "UdpConnection exception : " + Log.getStackTraceString(e));
        }
    }

    @Override
    protected final int write(Packet packet) throws IOException {
        return this.transport.send(packet);
    }

    //read to packet
    @Override
    protected final int read(ByteBuffer buffer) throws IOException {
        int readSize;
        // A timeout never ends the loop. Each one notifies the listener and retries, so only
        // received data or another IOException leaves it.
        for (;;) {
            try {
                readSize = this.transport.receive(buffer.array());
                break;
            } catch (SocketTimeoutException e) {
                if (this.debug) {
                    Log.d(logTag, "rtp receive timeout");
                }
                if (this.listener != null) {
                    this.listener.onConnectionReceiveTimeout(this);
                }
            }
        }

        // Runts shorter than the 12-byte fixed header return 0 and leave the buffer's limit and
        // position as they were.
        if (readSize < 12) {
            return 0;
        }
        
        if (this.debug) {
            Log.v(logTag, "rtp read size = " + readSize + ", payload = " + (buffer.get(1) & 127) + ", seq = " + (buffer.getShort(2) & 65535));
        }

        try {
            // Example: a TCP frame with 300 payload bytes and a 20-byte header gives limit 320 and
            // position 20, so the payload is what remains.
            buffer.limit(readSize);
            buffer.position(getHeaderLength(buffer));
        } catch (Exception e) {
            Log.e(logTag, Log.getStackTraceString(e));
            Log.e(logTag, buffer.toString());
        }

        return readSize;
    }

    @Override
    protected final void onRead(ByteBuffer buffer) throws InterruptedException {
        if (buffer.limit() >= 12) {
            // Masking with 127 drops the marker bit, so a type's marked and unmarked packets reach
            // the same handler.
            byte payloadType = (byte) (buffer.get(1) & 127);

            RtpReorderer reorderer = (RtpReorderer) this.trackHandlers.get(payloadType);
            if (reorderer == null) {    
                enqueueRead(buffer);
            } else {
                reorderer.handlePacket(buffer);
            }
        }
    }

    @Override
    public final void removePacketHandler(MediaChannel m) {
        // Removes and logs the reorderer registered for this channel's payload type.
        byte payloadType = m.getPayloadType();
        // Gives the same byte value that addPacketHandler used as its key.
        Byte key = (byte) (payloadType & 255);

        RtpReorderer reorderer = (RtpReorderer) this.trackHandlers.remove(key);
        Log.i(logTag, "removePacketHandler:" + m.toString() + ", payloadtype=" + payloadType + ", track=" + reorderer);
        if (reorderer != null) {
            reorderer.logStats();
        }
    }

    @Override
    public final void addPacketHandler(MediaChannel m, ConnectionCallback sendListener, ConnectionCallback statsListener) {
        // A later call for the same payload type replaces the earlier reorderer.
        byte payloadType = m.getPayloadType();
        Byte key = payloadType;

        Log.i(logTag, "addPacketHandler:" + m.toString() + ", payloadtype=" + payloadType);

        RtpReorderer reorderer = new RtpReorderer(this, m, sendListener, statsListener);
        this.trackHandlers.put(key, reorderer);
    }

    public final void connectTo(SocketAddress address) {
        this.transport.setRemoteAddress(address);
    }

    @Override
    final int getMaxPayloadSize() {
        // Matches the chunk size each transport's send uses.
        return isServer() ? 1200 : 1380;
    }

    @Override
    protected final boolean isServer() {
        // Only the TCP transport is a stream, so TCP means server.
        return this.transport.isStream();
    }

    @Override
    public final void onClosed() {
        super.onClosed();
        try {
            this.transport.closeSocket();
        } catch (IOException e) {
            Log.e(logTag, "RtpConnection.interrupt exception " + Log.getStackTraceString(e));
        }
    }

    @Override
    public final boolean isClosed() {
        // A connection without a transport counts as closed.
        return this.transport != null ? this.transport.isClosed() : true;
    }

    @Override
    public final void close() throws IOException {
        super.close();

        if (this.transport != null) {
            this.transport.closeSocket();
        }
    }

    /**
     * Both transports use 2000 ms, so read notifies the listener about every two seconds while
     * idle.
     */
    public final void setReadTimeout() {
        if (this.transport != null) {
            this.transport.setTimeout();
        }
    }
}
