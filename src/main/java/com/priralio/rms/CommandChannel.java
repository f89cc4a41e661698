/*
 * Carries the room's text control protocol over a Connection. Outgoing JSON commands are copied
 * into pooled packets and forwarded to a target id. Incoming data goes to a CommandReceiver, which
 * reassembles messages and calls back onCommand. onCommand dispatches on the message opcode to
 * update the client list, the service set and the host config held in the shared RmsService, and
 * onRoomStatus handles membership and service changes reported for other members. Whether this
 * side is the service host is read once at construction; it decides the target of sendCommand and
 * which branches run.
 */
package com.priralio.rms;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import com.priralio.rms.message.Device;
import com.priralio.rms.message.ParsedMessage;
import com.priralio.rms.message.RoomMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CommandChannel extends MediaChannel {
	static String TAG = "RMS";
	static boolean debugEnabled = true;

	/**
	 * Five pooled buffers of 2048 bytes are created for outgoing commands; SEND_BUFFER_SIZE
	 * instead sizes the receiver.
	 */
	private static int BUFFER_COUNT = 5;
	private static int BUFFER_SIZE = 2048;
	private static int SEND_BUFFER_SIZE = 4096;

	CommandReceiver receiver;
	/**
	 * Taken from host.isConnected() once in the constructor; it only changes how send logs the
	 * target.
	 */
	private boolean relayMode = false;
	private boolean serviceHost = false;
	/**
	 * Field initialisers run after super(host) returns, so this is set before the constructor
	 * passes its counters to addPacketHandler.
	 */
	TrafficStats trafficStats = RmsService.getInstance().getTrafficStats();

	public CommandChannel(Connection host) {
		super(host);
		host.addPacketHandler(this, trafficStats.current.otherTx, trafficStats.current.otherRx);
		receiver = new CommandReceiver(this, host.getMaxPayloadSize(),
				SEND_BUFFER_SIZE);
		relayMode = host.isConnected();
		serviceHost = RmsService.getInstance().isServiceHost();
		createQueue(BUFFER_COUNT, BUFFER_SIZE);
	}

	@Override
	protected final short getChannelType() {
		return 0;
	}

	final void send(String data, byte target) {
		if (debugEnabled) {
			if (relayMode)
				SafeLog.verbose(TAG, "CommandChannel.send " + data + " to " + target);
			else
				SafeLog.verbose(TAG, "CommandChannel.send: " + data);
		}
		try {
			// When no pooled buffer is returned, the command is dropped without any log.
			Packet p = takeSendBuffer();
			if (p != null) {
				// getBytes uses the platform default charset. The limit is set to the encoded
				// length, so a string longer than the buffer's capacity makes limit throw, and the
				// command is only logged and lost.
				byte[] bytes = data.getBytes();
				p.buffer.position(0);
				p.buffer.limit(bytes.length);
				p.buffer.put(bytes);
				// Rewinding leaves position 0 and limit at the encoded length, so forwardBuffer
				// sees exactly those bytes.
				p.buffer.position(0);
				forwardBuffer(p, target);
			}

		} catch (Exception e) {
			SafeLog.info(TAG, "CommandChannel.send excetpion "
					+ SafeLog.getStackTrace(e));
		}
	}

	@Override
	protected final void forwardData(ByteBuffer data) throws InterruptedException {
		// The receiver sees each chunk before the base class forwards it.
		receiver.pushData(data);
		super.forwardData(data);
	}

	final void sendClientStatus() {
		String statusJson = null;
		byte highMask = 0;
		try {

			// Only a service host sends its service mask and status JSON; otherwise they stay 0
			// and null.
			if (serviceHost) {
				highMask = RmsService.getInstance().getServiceMask();
				statusJson = RmsBase.getStatusJson().toString();
			}
			send(RoomMessage.buildConnectRoom(
					RmsService.getInstance().getOwnNumber(), host.getRoomId(), host.getRoomKey(), 
					serviceHost, highMask, statusJson),
					(byte) 0);
		} catch (Exception e) {
			SafeLog.error(TAG, SafeLog.getStackTrace(e));
		}
	}

	/**
	 * A service host addresses commands to 127, the same value Connection.sendNow uses for server
	 * connections; any other side sends to 1.
	 */
	protected final void sendCommand(String cmd) {
		if (serviceHost)
			send(cmd, (byte) 127);
		else
			send(cmd, (byte) 1);
	}

	final void sendRoomList() {
		try {
			send(RoomMessage.buildDisconnectRoom(RmsService.getInstance().getOwnNumber()), (byte) 0);

		} catch (Exception e) {
			SafeLog.error(TAG, SafeLog.getStackTrace(e));
		}
	}

	final void onCommand(String data) {
		try {
			ParsedMessage cmd = new ParsedMessage(data);
			// Opcodes not listed reach default and are ignored; a parse failure is caught by the
			// outer handler.
			switch (RoomMessage.opcodeOf(cmd.getId())) {
			case 0:
			{
				try {
					JSONObject body = cmd.getBody();

					// A request form is only logged. The break leaves the whole switch here, so
					// connectTimeout is not cancelled for it.
					if (cmd.isRequest()) {
						SafeLog.error(TAG, "CommandChannel.onConnectRoom \"connectRoom\" request !!!");
						break;
					}
					int resCode = body.getInt("resCode");

					if (resCode != 0) {
						SafeLog.error(TAG, "CommandChannel.onConnectRoom resCode = " + resCode + ":"
								+ RoomMessage.codeName(resCode));
					} else {
						// The id assigned by the room becomes this connection's type, which
						// sendServiceList later sends back.
						int clientID = body.getInt("inRoomClientID");
						host.setType((byte) clientID);

						if (serviceHost)
							service.clientSet.updateClientStatus(new Device(service.getOwnNumber()), clientID, "host", new ArrayList<String>(service.getServices()));
						else
							service.clientSet.updateClientStatus(new Device(service.getOwnNumber()), clientID, "accepted", null);

						try {
							// Only a non-host takes the host's serviceInfo as its config. If
							// reading it fails, the config is reset to null, which also clears the
							// video rectangle.
							if (!serviceHost && body.has("serviceInfo")) {
								String serviceInfo = body.getString("serviceInfo");
								RmsService.getInstance().addLog("serviceInfo : " + serviceInfo);
								host.setConfig(serviceInfo);
							}
						} catch (JSONException jsonExp) {
							SafeLog.error(TAG, "Exception connectRoom : " + body.toString());
							jsonExp.printStackTrace();
							host.setConfig(null);
						}

						if (body.has("clientList")) {
							JSONArray clientList = body.getJSONArray("clientList");
							for (int i = 0; i < clientList.length(); i++) {
								JSONObject client = clientList.getJSONObject(i);
								int cid = client.getInt("inRoomClientID");
								String ct = client.getString("clientCTN");
								String uid = client.getString("clientUUID");

								// srvList stays null when the entry has no serviceMask, and a
								// non-host then adopts that null as its own service list.
								ArrayList<String> srvList = null;
								if (client.has("serviceMask"))
									srvList = RmsService.serviceListFromMask((byte)client.getInt("serviceMask"));

								String role = client.getString("role");
								if (role.equals("provider")) {
									service.clientSet.updateClientStatus(new Device(ct,uid), cid, "host", srvList);
									if (!serviceHost) {
										service.setServices(srvList);
										service.updateServices();
									}
								} else {
									service.clientSet.updateClientStatus(new Device(ct, uid),cid, "accepted", srvList);
									service.onClientJoined(ct);
								}
							}
						}
						// The UI callback is posted to the service handler rather than run on this
						// thread.
						service.handler.post(RmsService.getInstance().ui::onRmsConnected);
					}
					// Reached for every response, whether it carries success or an error code, so
					// the connect timeout stops either way.
					service.connectTimeout.cancel();
				} catch (Exception e) {
					SafeLog.error(TAG, SafeLog.getStackTrace(e));
				}
			}
			break;

			case 2:
			{
				try {
					JSONObject body = cmd.getBody();

					// Only a request is acted on: it is acknowledged to target 0 before the
					// service leaves the room. Responses are ignored.
					if (cmd.isRequest()) {
						String clientCTN = body.getString("clientCTN");
						String clientUUID = body.getString("clientUUID");

						send(RoomMessage.buildResponse("leaveRoom"), (byte) 0);
						RmsService.getInstance().onLeaveRoom();
					}
				} catch (Exception e) {
					SafeLog.error(TAG, SafeLog.getStackTrace(e));
				}
			}

			break;
			case 1:
				RmsService.getInstance().onKeepAlive();
				break;
			case 4:
				try {
					// A service host, or a client set to ignore service notices, skips this
					// message entirely.
					if (!serviceHost && !RmsService.getInstance().ignoreServiceNotice) {
						JSONObject body = cmd.getBody();

						if (cmd.isRequest()) {
							String clientCTN = body.getString("clientCTN");
							String clientUUID = body.getString("clientUUID");
							byte serviceMask = (byte) body.getInt("serviceMask");
							ArrayList<String> serviceStrList = RmsService.serviceListFromMask(serviceMask);
							// The list built from the mask is copied before being stored, and
							// clients of any type not in it are removed.
							service.setServices(new ArrayList<String>(serviceStrList));
							service.clientSet.removeClientTypesExcept(serviceStrList);
						}
					}
				} catch (Exception e) {
					SafeLog.error(TAG, SafeLog.getStackTrace(e));
				}
				break;
			case 6:
				RmsService.getInstance().onChangeService();
				break;
			case 5:
				onRoomStatus(cmd);
				break;
			default:
				break;
			}


		} catch (Exception e) {
			SafeLog.error(TAG, SafeLog.getStackTrace(e));
		}
	}

	/**
	 * Handles room status requests about other members, keyed by statusCode. 2621 is a join; 2612,
	 * 2613, 2622 and 2623 are departures; 2630 is a service change; any other code is only logged.
	 * Responses are ignored.
	 */
	private void onRoomStatus(ParsedMessage cmd) {
		SafeLog.info(TAG, "onRoomStatus +");
		try {
			JSONObject body = cmd.getBody();

			if (cmd.isRequest()) {
				String clientCTN = body.getString("clientCTN");
				String clientUUID = body.getString("clientUUID");
				int statusCode = body.getInt("statusCode");

				String log = clientCTN + ":" + clientUUID + " => " + RoomMessage.codeName(statusCode);
				RmsService.getInstance().addLog(log);

				// The acknowledgement goes out before the connection check, so a request is
				// answered even when its status is then ignored.
				send(RoomMessage.buildResponse("roomStatus"), (byte) 0);
				
				if (!service.isConnected()) {
					RmsService.getInstance().addLog("already disconnected....ignore roomStatus");
					return;
				}
				int inRoomClientID = body.getInt("inRoomClientID");
				
				switch (statusCode) {
				case 2621:
					service.clientSet.updateClientStatus(new Device(clientCTN, clientUUID), inRoomClientID, "accepted", null);
					service.onClientJoined(clientCTN);
					break;
				case 2612:
				case 2613:
				case 2622:
				case 2623:
					// If this branch is taken, the session is disconnected and the client list is
					// left unchanged.
					// A member that the host has already taken off the list (DELUSER) is no host.
					Device leaving = service.clientSet.getDeviceByCid(inRoomClientID);
					if (leaving != null && leaving.status == "host") {
						service.disconnect();
						break;
					}
					// The leaving client is first marked disconnected and reported, then removed.
					// When no active client is left, the session is disconnected too.
					service.clientSet.updateClientStatus(new Device(clientCTN, clientUUID), inRoomClientID, "disconnected", null);
					service.onClientLeft(clientCTN);
					service.clientSet.removeClientByCid(inRoomClientID);
					if (!service.clientSet.hasActiveClients())
						service.disconnect();
					// The input receive channel is closed only when its owner is the client that
					// left and that channel is still open.
					if (service.inputClientId > 0 && service.inputClientId == inRoomClientID && service.isChannelConnected("INPUTRX"))
						service.closeInputRxChannel();
					break;
				case 2630:
					byte serviceMask = (byte) body.getInt("serviceMask");
					ArrayList<String> serviceList = RmsService.serviceListFromMask(serviceMask);
					// For client id 1, the list is also adopted as this side's own services; for
					// any other id, only that client's entry changes. Both paths pass id 0 and a
					// null status.
					if (inRoomClientID == 1) {
						service.setServices(serviceList);
						service.setServices(serviceList);
						service.clientSet.updateClientStatus(new Device(clientCTN, clientUUID), 0, null, serviceList);
						service.updateServices();
					}
					else {
						service.clientSet.updateClientStatus(new Device(clientCTN, clientUUID), 0, null, serviceList);
					}
					service.onServicesChanged();
					// A service host then releases each service that no client uses any more,
					// announces the new list and, for sketch, stops the sketch session.
					if (this.serviceHost) {
						// The loop iterates a copy, so releasing services inside it does not touch
						// the list being iterated.
						ArrayList<String> list = (ArrayList<String>) service.getServices()
								.clone();
						for (String serviceName : list) {
		                   	if (this.service.clientSet.getUsedTypeCount(serviceName) == 0) {
		                   		// nobody uses this service any more
		                   		this.service.clientSet.removeClientsType(serviceName);
		                   		this.service.releaseService(serviceName);
		                   		sendServiceList();
		                   		this.service.updateServices();
		                   		
		                   		if (serviceName.equals("sketch"))
		                   			this.service.stopSketch(false, false);
		                    	}
		                }
					}
					break;
				default:
					String warn = "roomStatus, unknown status:" + statusCode;
					RmsService.getInstance().addLog(warn);
				}
				service.clientSet.logClientList("onRoomStatus");
			}
		} catch (Exception e) {
			SafeLog.error(TAG, SafeLog.getStackTrace(e));
		}
		SafeLog.info(TAG, "onRoomStatus -");
	}

	/**
	 * Sends the room-assigned client id from host.getType(), the service mask and, for a service
	 * host only, the status JSON to target 0.
	 */
	final void sendServiceList() {
		byte type = host.getType();
		byte highMask = RmsService.getInstance().getServiceMask();
		String statusJson = null;
		try {
			if (serviceHost)
				statusJson = RmsBase.getStatusJson().toString();
			send(RoomMessage.buildChangeService(RmsService.getInstance().getOwnNumber(),
					type, highMask, statusJson), (byte) 0);
		} catch (Exception e) {
			SafeLog.error(TAG, SafeLog.getStackTrace(e));
		}
	}

	final void sendStatusQuery() {
		try {
			// Sends a keep-alive message to target 0; a failure while building or sending it is
			// only logged.
			send(RoomMessage.buildKeepAlive(), (byte) 0);
		} catch (Exception e) {
			SafeLog.error(TAG, SafeLog.getStackTrace(e));
		}
	}
}
