/*
 * Type-3 message whose payload is the protocol's connect message with the local number and the UDP
 * socket's local port.
 */
package com.priralio.rms;

import com.priralio.rms.message.Device;
import com.priralio.rms.message.DeviceList;

final class DeviceInfoMessage extends TimedMessage {
	final UdpConnectionBuilder session;
	DeviceList devices = null;

	DeviceInfoMessage(UdpConnectionBuilder mgr, boolean onlyP2P) {
		super(mgr, 3);
		session = mgr;
		if (onlyP2P) {
			session.resetPending();
		}
	}

	@Override
	public final String toString() {
		// Rebuilt on each toString call, so every send or failure log refreshes it with the local
		// device's remote-list entry.
		devices = new DeviceList();
		devices.add(session.mRemoteDeviceList
				.findDevice(new Device(UdpConnectionBuilder.getLocalNumber())));
		return session.mProtocol.buildConnect(UdpConnectionBuilder.getLocalNumber(),
				session.mSocket.getLocalPort());
	}

}
