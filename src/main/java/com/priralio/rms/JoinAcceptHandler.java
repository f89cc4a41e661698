/*
 * Handles join traffic: incoming requests that carry a peer's accept result, and replies to this
 * device's own type-13 JoinRequest. A request is answered first, then the peer is recorded as
 * accepted (1), busy (2) or rejected (other), with repeats ignored. Refused peers are dropped from
 * the remote list. Exceptions are logged.
 */
package com.priralio.rms;

import com.priralio.rms.message.Device;
import com.priralio.rms.message.MessageBuilder;

import java.net.DatagramPacket;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class JoinAcceptHandler implements PacketHandler {
	final UdpConnectionBuilder session;

	JoinAcceptHandler(UdpConnectionBuilder mgr) {
		session = mgr;
	}

	@Override
	public final void reset() {

	}

	@Override
	public final void handleReply(String response) {
		try {
			JSONArray msg = new JSONArray(response);
			// Fields are positional: 0 is the remote ctn, 1 the remote uuid, 3 is "req" for a
			// request and 4 the parameter object.
			boolean isRequest = "req".equals(msg.getString(3));
			JSONObject mc = msg.getJSONObject(4);
			// Without a mode key the exchange is treated as relay; any mode other than "relay"
			// means P2P.
			boolean proxyMode = true;
			if (mc.has("mode")) {
				proxyMode = "relay".equals(mc.getString("mode"));
			}
			if (isRequest) {
				int result = mc.getInt("accept");
				// A P2P acceptance answers with a join carrying addresses; proxyMode is false
				// here, so the local socket port is always sent.
				if (!proxyMode && result == 1) {
					// P2P mode, accepted
					session.sendMessage(session.mProtocol.buildJoinWithAddresses(
							UdpConnectionBuilder.getLocalNumber(), "",
							1, false,
							proxyMode ? 0 : session.mSocket.getLocalPort(),
							UdpConnectionBuilder.isTcpRequest(msg)));
				} else {
					session.sendMessage(MessageBuilder.buildJoinReply(
							session.mLocalId, msg.getString(0),
							msg.getString(1), proxyMode));
				}
				String remoteCtn = msg.getString(0);
				String remoteUuid = msg.getString(1);
				// Example: accept 2 with no mode sends a join reply and marks the peer busy. It
				// then removes the peer and fails with 3401 if it was the last remote device.
				if (result == 1) {
					if (session.checkRemoteDeviceStatus(remoteCtn, remoteUuid,
							"accepted")) {
						session.logInfo("ignore join:accept request from already accepted device : "
								+ remoteCtn);
						return;
					}
					if (!proxyMode) {
						RmsService.getInstance().clientSet.updateClientStatus(new Device(remoteCtn),
								2, "accepted",
								null);
						RmsService.getInstance().onDeviceAccepted(remoteCtn);
					}

					session.setAcceptedRemoteDevice(remoteCtn, remoteUuid);
					session.mConnectionStartTime = -1;
				} else {
					if (result == 2) {
						if (session.checkRemoteDeviceStatus(remoteCtn,
								remoteUuid, "busy")) {
							session.logInfo("ignore join:accept request from already busy rejected device : "
									+ remoteCtn);
							return;
						}

						RmsService.getInstance().clientSet.updateClientStatus(new Device(remoteCtn),
								0, "busy", null);
						RmsService.getInstance().onDeviceBusy(remoteCtn);
					} else {
						if (session.checkRemoteDeviceStatus(remoteCtn,
								remoteUuid, "rejected")) {
							session.logInfo("ignore join:accept request from already rejected device : "
									+ remoteCtn);
							return;
						}

						RmsService.getInstance().clientSet.updateClientStatus(new Device(remoteCtn),
								0, "rejected", null);
						RmsService.getInstance().onDeviceRejected(remoteCtn);
						// 기기 연결을 끊으면 퇴장된 기기 수가 remote device 수와 같아져서 연결 실패 처리 됨.
						if (RmsService.getInstance().clientSet.active) {
							ArrayList<Device> accepted = RmsService.getInstance().clientSet
									.getClientsByStatus("accepted");
							if (accepted == null || accepted.isEmpty()) {
								ArrayList<Device> requested = RmsService.getInstance().clientSet.getClientsByStatus("requested");
								if (requested == null || requested.isEmpty()) {
									if (RmsService.getInstance().isRunning("sketch")) {
										RmsService.getInstance().stopSketch(false, false);
									}

									session.notifyConnectionFail(3401);
								}
							}
						}
					}
					// Reached for busy and rejected results, but not for repeats, which returned
					// early.
					session.removeFromRemoteDeviceList(remoteCtn, remoteUuid);
					if (session.isRemoteDeviceListEmpty()) {
						// cancel the connection
						session.notifyConnectionFail(3401);
						return;
					}
				}
				// Only a P2P acceptance refreshes the remote list from the message.
				if (!proxyMode && result == 1) {
					session.refreshRemoteDeviceList(msg);
				}
			} else {
				// reply를 기다리고 있는 request가 있나?
				JoinRequest req = (JoinRequest) session
						.findRequest(13);
				// No pending type-13 request means it was already answered or timed out.
				if (req == null) {
					session.logInfo("duplicated join response, ignore");
				} else {
					session.removeRequest(13);
					// Replies to declining joins are consumed without reporting anything.
					if (req.accept == 1) {
						session.applyRetryConfig(msg);
						int code = session.getResultCode(msg);
						// Code 0 marks the device named by dstctn/dstuuid accepted; any other code
						// is reported as the failure code.
						if (code == 0) {
							RmsService.getInstance().clientSet
									.updateClientStatus(new Device(mc.getString("dstctn"),
													mc.getString("dstuuid")),
											0, "accepted",
											null);
							if (proxyMode) {
								session.connectToRelay(false);
							} else {
								session.refreshRemoteDeviceList(msg);
							}
						} else {
							session.notifyConnectionFail(code);
						}
					}
				}
			}
		} catch (Exception e) {
			session.logError(SafeLog.getStackTrace(e));
		}
	}

	@Override
	public final void handlePacket(DatagramPacket packet) {
		handleReply(new String(packet.getData(), 0, packet.getLength()));
	}

	@Override
	public final void onTimeout() {
		// The request is removed whatever its accept value, so a later reply is logged as a
		// duplicate.
		JoinRequest req = (JoinRequest) session
				.findRequest(13);
		if (req != null) {
			session.removeRequest(13);
			// Only accepting (1) joins report a failure on timeout.
			if (req.accept == 1) {
				session.notifyConnectionFail(9004);
			}
		}
	}

}
