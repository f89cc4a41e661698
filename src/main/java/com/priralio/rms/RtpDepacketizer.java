package com.priralio.rms;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Collects RTP fragments in packetBuffer until a fragment with the marker bit arrives, then hands
 * the joined packet to onPacket.
 */
public abstract class RtpDepacketizer
{
	private static boolean debug = false;
	private static String TAG = "RMS";
	
	private static void logDebug(String msg)
	{
		if (debug)
			Log.v(TAG, "RtpDepacketizer : " + msg);
	}
	
	int maxPayloadSize;
	ByteBuffer packetBuffer;
	boolean dropping;
	
	public RtpDepacketizer(int maxPayloadSize, int bufferSize)
	{
		this.maxPayloadSize = maxPayloadSize;
		this.packetBuffer = ByteBuffer.allocate(bufferSize);
	}

	final void pushData(ByteBuffer buffer)
	{
		if (debug)
		{
			// buffer.array() works only for heap buffers.
			String dataString = new String(buffer.array(), buffer.position(), buffer.remaining());
			logDebug("type=" + Integer.toHexString(buffer.get(/*PAYLOAD_TYPE*/ 1) & 0xFF) + 
					", header size=" + RtpConnection.getHeaderLength(buffer) +
					", payload size=" + RtpConnection.getPayloadLength(buffer) +
					", data=" + dataString);
		}
		
		// The later fragments of a packet that overflowed are dropped up to its last one.
		if (dropping)
		{
			dropping = (buffer.get(/* PAYLOAD_TYPE*/1) & 0x80) == 0;
			return;
		}
		
		// marker bit set: last fragment of the packet
		if ((buffer.get(/* PAYLOAD_TYPE*/1) & 0x80) != 0)
		{
			// With nothing buffered, a single marked fragment is passed on unchanged.
			if (packetBuffer.position() == 0)
			{
				onPacket(buffer);
			}
			else
			{
				if (!hasRoomFor(buffer))
					return;
				packetBuffer.put(buffer);
				packetBuffer.limit(packetBuffer.position());
				// Skips the header of the first fragment, which was stored from byte 0, so
				// onPacket sees the payload only.
				packetBuffer.position(RtpConnection.getHeaderLength(packetBuffer));
				logDebug("onNewData ! call onNewPacket size="+packetBuffer.remaining());
				onPacket(packetBuffer);
				// Resets the buffer for the next packet.
				packetBuffer.position(0);
				packetBuffer.limit(packetBuffer.capacity());
			}
		}
		else
		{	
			if (packetBuffer.position() == 0)
			{
				// The first fragment is copied from byte 0 so its header is kept for
				// getHeaderLength.
				buffer.position(0);
			}
			if (!hasRoomFor(buffer))
				return;
			packetBuffer.put(buffer);
		}
	}
	
	/**
	 * On overflow the whole partial packet is dropped, and its later fragments with it. The caller
	 * returns without storing the fragment.
	 */
	private boolean hasRoomFor(ByteBuffer buffer)
	{
		if (buffer.remaining() <= packetBuffer.remaining())
			return true;
		Log.e(TAG, "RtpDepacketizer : fragmented packet exceeds buffer size " + packetBuffer.capacity() + ", discarded");
		packetBuffer.clear();
		dropping = (buffer.get(/* PAYLOAD_TYPE*/1) & 0x80) == 0;
		return false;
	}
	
	abstract void onPacket(ByteBuffer buffer);
}
