/*
 * Puts incoming RTP packets back into sequence order before passing them to a MediaChannel, and
 * counts forwarded and lost packets. handlePacket compares each 16-bit sequence number with
 * expectedSequence. Packets in order go straight through and older ones go back to the owning
 * RtpConnection. Newer ones wait in reorderMap until the gap fills or 20 pile up. advanceSequence
 * moves the expected number and packetCount forward, and the listeners receive byte and loss
 * figures along the way.
 */
package com.priralio.rms;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;

public final class RtpReorderer
{
	final RtpConnection owner;
	ConnectionCallback sendListener;
	ConnectionCallback statsListener;
	MediaChannel channel;
	
	TreeMap reorderMap;
	int expectedSequence;
	int packetCount;
	int lostCount;
	boolean receiveMode;
	byte payloadType;
	
	public RtpReorderer(RtpConnection owner, MediaChannel channel, ConnectionCallback sendListener, ConnectionCallback statsListener)
	{
		this.owner = owner;
		this.reorderMap = null;
		this.channel = channel;
		this.expectedSequence = 0;
		this.lostCount = 0;
		this.payloadType = channel.getPayloadType();
		this.receiveMode = channel.isReceiving();
		// The reorder map exists only for receive-type channels. A null map sends handlePacket
		// straight to forwardData. Its keys are ordered as 16-bit sequence numbers, so 0 follows 65535.
		if (MediaChannel.isReceiveType(channel.getChannelType()))
		{
			this.reorderMap = new TreeMap((a, b) -> (short) ((Integer) a - (Integer) b));
		}
		this.sendListener = sendListener;
		this.statsListener = statsListener;
	}
	
	final void logStats()
	{
		if (receiveMode)
		{
			Log.i(RtpConnection.logTag, String.format("%s : %d packets received, lost:%d", 
					MediaChannel.typeToName(channel.getChannelType()), packetCount, lostCount));
		}
		else
		{
			Log.i(RtpConnection.logTag, String.format("%s : %d packets sent", 
					MediaChannel.typeToName(channel.getChannelType()), packetCount));
		}
		// Any packets still waiting for a missing sequence are dropped here rather than forwarded.
		if (reorderMap != null)
			reorderMap.clear();
	}
	
	final void notifySent(int size)
	{
		if (sendListener != null)
			sendListener.onProgress(size);
	}
	
	final void handlePacket(ByteBuffer buffer) throws InterruptedException
	{
		// The byte count of every arriving packet is reported, including old ones discarded below.
		if (statsListener != null)
			statsListener.onProgress(buffer.limit());
		
		if (reorderMap != null)
		{
			int sequence = buffer.getShort(/*SEQUENCE*/ 2) & 0xFFFF;
			// The signed 16-bit difference decides the case. With expectedSequence 2, sequence
			// 65534 gives (short) 65532 = -4 and counts as old, while sequence 5 gives 3 and is
			// queued.
			if (expectedSequence == sequence)
			{	
				channel.forwardData(buffer);
				advanceSequence();
			}
			else if ((short) (sequence - expectedSequence) < 0)
			{
				Log.e(RtpConnection.logTag, String.format("unexpected old sequence %d discarded, payload=%d, current sequence = %d", sequence, payloadType, expectedSequence));
				// Old packets are not forwarded; their buffer goes to owner.enqueueRead instead.
				owner.enqueueRead(buffer);
				return;
			}			
			else
			{
				reorderMap.put(sequence, buffer);
				if (owner.debug)
					Log.i(RtpConnection.logTag, String.format("unexpected rtp packet sequence %d, but %d expected, payload=%d, %d packets in queue", 
							sequence, expectedSequence, payloadType, reorderMap.size()));
				
				// Up to 19 out-of-order packets wait for the gap to fill; the 20th forces the skip
				// below.
				if (reorderMap.size() < 20)
					return;
				
				// queue is full: skip the missing packets and count them as lost
				Log.i(RtpConnection.logTag, "reodering map is full, handle the oldest packet anyway");
				Map.Entry first = reorderMap.firstEntry();
				channel.forwardData((ByteBuffer) first.getValue());
				// Masking keeps the gap right across the wrap: expected 65534 and first key 1
				// gives (1 - 65534) & 0xFFFF = 3 lost.
				int lost = ((Integer) first.getKey() - expectedSequence) & 0xFFFF;
				expectedSequence = (Integer) first.getKey();
				lostCount += lost;
				if (statsListener != null)
				{
					statsListener.onError(lost);
				}
				Log.e(RtpConnection.logTag, String.format("%s : %d packets lost, total %d/%d", 
						MediaChannel.typeToName(channel.getChannelType()), lost, lostCount, packetCount));

				reorderMap.remove(expectedSequence);
				if (receiveMode)
					advanceSequence();
			}
			
			// Forwards queued packets that have become consecutive, stops at the first remaining
			// gap, and drops any entry older than expectedSequence.
			while ( !reorderMap.isEmpty() )
			{
				Map.Entry first = reorderMap.firstEntry();
				if (expectedSequence == (Integer) first.getKey())
				{
					channel.forwardData((ByteBuffer) first.getValue());
					reorderMap.remove(first.getKey());
					advanceSequence();
					if (owner.debug)
						Log.i(RtpConnection.logTag, "handled one packet in reodering map, next sequence="+expectedSequence);
				}
				else if ((short) ((Integer) first.getKey() - expectedSequence) > 0)
				{
					break;
				}
				else
				{
					reorderMap.remove(first.getKey());
					Log.e(RtpConnection.logTag, "discarded one old packet in reodering map");
				}
			}
		}
		else
		{
			channel.forwardData(buffer);
		}
	}

	final void advanceSequence() {
		++expectedSequence;
		++packetCount;
		// Wraps from 65535 to 0 to match the 16-bit sequence field.
		if (expectedSequence > 0xFFFF)
			expectedSequence = 0;
	}
}
