/*
 * Pooled unit of outgoing data: a buffer, the channel that owns it and a target id. Packets in a
 * write queue sort by their channel's media type, then by the sequence number stamp takes from a
 * shared counter, so equal-priority packets leave in the order they were queued.
 */
package com.priralio.rms;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

public final class Packet implements Comparable {
	/**
	 * Shared by all packets, so stamp orders packets across every connection.
	 */
	static final AtomicLong sequence = new AtomicLong();

	public ByteBuffer buffer;
	public MediaChannel channel;
	public byte target;
	Integer priority;
	long order;

	/**
	 * Allocates a direct buffer of packetSize bytes; the priority is fixed from the channel's
	 * media type at creation.
	 */
	public Packet(MediaChannel mediaChannel, int packetSize) {
		this.buffer = ByteBuffer.allocateDirect(packetSize);
		this.channel = mediaChannel;
		this.priority = channel.getMediaType();
	}

	public Packet(MediaChannel channel, ByteBuffer data) {
		this.buffer = data;
		this.channel = channel;
		this.priority = channel.getMediaType();
	}

	/**
	 * Rewinds the buffer and hands the packet back to its channel; WriteThread calls this once the
	 * packet is fully written.
	 */
	public final void send() throws InterruptedException {
		buffer.position(0);
		channel.queueBuffer(this);
	}

	final void stamp() {
		order = sequence.getAndIncrement();
	}

	static final AtomicLong sendFailures = new AtomicLong();

	static void onSendFailed() {
		sendFailures.incrementAndGet();
	}

	@Override
	public final int compareTo(Object another) {
		Packet rtpData = (Packet) another;
		int diff = priority.compareTo(rtpData.priority);
		// Lower priority values sort first; among equal ones the earlier stamp wins, so the packet
		// stamped 10 precedes the one stamped 11. Only a packet compared with itself gives 0.
		if (diff == 0 && rtpData != this)
			diff = (order < rtpData.order ? -1 : 1);
		return diff;
	}
}
