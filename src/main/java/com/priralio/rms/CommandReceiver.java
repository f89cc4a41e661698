/*
 * Turns each reassembled command packet into text and routes it by the sender type read from the
 * packet. Type 0 goes to CommandChannel.onCommand; any other type goes to
 * RmsService.onCommandReceive along with that type.
 */
package com.priralio.rms;

import java.nio.ByteBuffer;

final class CommandReceiver extends RtpDepacketizer {
	final CommandChannel channel;

	public CommandReceiver(CommandChannel channel, int maxPayloadSize, int bufferSize) {
		super(maxPayloadSize, bufferSize);
		this.channel = channel;
	}

	@Override
	final void onPacket(ByteBuffer data) {
		// Decodes from the backing array with the platform charset, so the buffer must be
		// array-backed. The text is taken before readType looks at the buffer.
		String cmd = new String(data.array(), data.position(), data.remaining());
		byte type = channel.host.readType(data);

		// Type 0 marks a relay message. While the connection is not in a room, readType returns 1
		// or 2, so every packet then goes to the service.
		if (type == 0) {
			if (CommandChannel.debugEnabled)
				SafeLog.verbose(CommandChannel.TAG, "CommandChannel.recv " + cmd + " from relay");
			channel.onCommand(cmd);
		}
		else {
			if (CommandChannel.debugEnabled)
				SafeLog.verbose(CommandChannel.TAG, "CommandChannel.recv " + cmd + " from " + type);

			RmsService.getInstance().onCommandReceive(cmd, type);
		}
	}
}
