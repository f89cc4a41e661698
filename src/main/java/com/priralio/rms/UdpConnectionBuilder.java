/*
 * Drives one device's signalling. It first resolves the server host, then loops on a UDP socket
 * with a 100 ms receive timeout. On each pass the loop resends pending timed requests, fires the
 * 60-second attempt deadline and dispatches each datagram to the handler registered for its type.
 * Entry points such as startConnect, startRelay, inviteRequest and queueHeartbeat put a
 * TimedMessage into pendingRequests, and the loop does the sending. Peer endpoints come in through
 * handleConnectionInfo and go back out through buildAddressPayload, and notifyMade hands the
 * current socket to an RtpConnection and opens a fresh one for signalling. close sets mClosing,
 * and the loop then ends once no closing exchanges of types 1, 6, 7 or 13 remain pending.
 */
package com.priralio.rms;

import android.os.SystemClock;

import com.priralio.rms.message.Device;
import com.priralio.rms.message.DeviceList;
import com.priralio.rms.message.ResultMessages;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signalling thread that sets up a peer connection over UDP, or TCP when the request calls for it.
 * Pending timed requests are kept one per type number, resent from the receive loop, and incoming
 * packets go to the handler keyed by their message type.
 */
final class UdpConnectionBuilder extends ConnectionThread implements MappingCallback {

	/**
	 * Default retry settings. They are static, so every builder shares them, and applyRetryConfig
	 * may overwrite both.
	 */
	static int TRY_COUNT = 3;
	static int TRY_INTERVAL = 2000;
	/**
	 * Size of the receive buffer; receive cuts any longer datagram to this length.
	 */
	private final int bufferSize = 4096;
	private final String handshakePrefix = "HANDSHAKE ";
	private final int maxRetries = 3;
	/**
	 * Set on every socket by createSocket. It bounds each receive, so when no packet arrives,
	 * pending requests are still resent and the deadline checked about every 100 ms.
	 */
	private final int soTimeoutMs = 100;
	static String TAG = "RMS";
	static boolean VERBOSE = true;
	/**
	 * Shared by all builders. handleConnectionInfo clears it; while it is set, resolveNat starts
	 * no mapping, createSocket adds no port mapping, and notifyMade joins the room instead of
	 * setting a read timeout.
	 */
	static boolean relayMode = false;
	/**
	 * Last port picked by nextLocalPort, shared across instances; -1 means none yet, so the first
	 * random pick is always accepted.
	 */
	static int lastPort = -1;
	/**
	 * Maps a message type number to the PacketHandler for it; the map is filled once, in the
	 * constructor.
	 */
	HashMap handlers;
	boolean mClosing = false;
	boolean mConnected = false;
	private Connection mChannel;
	private boolean mPendingClose = false;
	protected int mTryCount = 0;
	int mRelayPort = 0;
	/**
	 * Non-null while a connection attempt is in progress, which is what isConnecting reports;
	 * sendConnectionResult clears it.
	 */
	String mStartTimestamp = null;

	ArrayList addresses = new ArrayList();
	String mAuthToken;
	/**
	 * Attempt deadline in SystemClock.elapsedRealtime milliseconds; -1 means no deadline is armed.
	 */
	long mConnectionStartTime = -1;
	String mCookie = "01234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789";
	String mRelayHost;
	String mLocalId;
	String mPublicAddr;
	int mPublicPort;
	String mPrivateAddr;
	int mPrivatePort;
	String mLocalAddr;
	int mLocalPort;
	int mNetType = 0;
	DeviceList mRemoteDeviceList = new DeviceList();
	String mRoomKey = null;
	int mRoomId = 0;

	InetAddress mServerAddress = null;
	TcpServerThread mTcpServerThread = null;
	PortMapper mPortMapper;
	String mRemoteImsi = null;

	Socket mTcpSocket = null;
	RmsBase mProtocol = RmsBase.create();
	boolean mStarted = false;
	boolean mUseRandomPort = true;
	DatagramSocket mSocket = null;
	SocketAddress mRelaySocketAddress;
	/**
	 * Pending timed requests keyed by type, so at most one per type is pending. The map itself is
	 * the lock for every access.
	 */
	HashMap pendingRequests = new HashMap();
	static String ADDRESS_SEPARATOR = "@";
	List<Device> pendingDevices = null;
	ArrayList serviceList = null;
	
	public UdpConnectionBuilder(RmsService service) {
		super(service);
		mLocalId = service.getLocalId();

		handlers = new HashMap();
		// Keys are message type numbers from getMessageType. They also match TimedMessage.type, so
		// a request that times out reaches the handler with the same number.
		handlers.put(5, new HandshakeReplyHandler(this));
		handlers.put(4, new HolePunchListener(this));
		handlers.put(0, new RegistrationHandler(this));
		handlers.put(1, new CancelHandler(this));
		handlers.put(2, new ResponseHandler(this));
		handlers.put(3, new ServiceReplyHandler(this));
		handlers.put(7, new UdmResponseHandler(this));
		handlers.put(9, new QosResponseHandler(this));
		handlers.put(10, new ReconnectReplyHandler(this));
		handlers.put(11, new RoomJoinReplyHandler(this));
		handlers.put(12, new InviteReplyHandler(this));
		handlers.put(13, new JoinAcceptHandler(this));

		// The value given at declaration is replaced here by the status JSON text.
		mCookie = RmsBase.getStatusJson().toString();
		{
			// mapping id is derived from the numeric local id when it parses
			String mappingName = "MAP";
			try {
				int v = Integer.parseInt(mLocalId);
				// For example, local id 12345678 gives 5678 * 1234 = 7006652, formatted as
				// "MAP-6ae9bc"; an id that does not parse as an int keeps "MAP".
				mappingName = String.format("MAP-%x", (v % 10000) * ((v / 10000) % 10000));
			} catch (Exception e) {
			}
			mPortMapper = new PortMapper(mappingName);
		}
		// Must follow the PortMapper creation because resolveNat clears mPortMapper first.
		// createSocket adds a mapping only if the mapper is already ready.
		resolveNat(this);
		try {
			// If all tries fail, the exception is only printed and mSocket stays null, so sendTo
			// then returns false.
			mSocket = createSocket();
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	void logServerResponse(JSONArray message) {
		try {
			// Only nonzero result codes are logged; a body without rescode counts as 0, and any
			// parse error is swallowed.
			int resultCode = getResultCode(message);
			if (resultCode != 0) {
				logInfo(String.format("server response %d:%s", resultCode, ResultMessages.getMessage(resultCode)));
			}
		} catch (Exception e) {
		}
	}

	boolean sendToServer(String message) throws IOException {
		// mServerAddress is filled in by run once the host resolves.
		return sendTo(message, mServerAddress, RmsBase.getPort());
	}

	/**
	 * Sends to the server; a send error is logged and gives false.
	 */
	boolean sendMessage(String message) {
		try {
			return sendToServer(message);
		} catch (IOException e) {
			logError(SafeLog.getStackTrace(e));
			return false;
		}
	}

	/**
	 * Any server reply logs its result and re-arms the keep heartbeat.
	 */
	void applyResponse(JSONArray message) {
		logServerResponse(message);
		resetRequest(2);
	}

	/**
	 * Forgets the peer endpoints of an earlier attempt.
	 */
	void resetPending() {
		mRelaySocketAddress = null;
		mLocalAddr = mPublicAddr = mPrivateAddr = mRemoteImsi = mAuthToken = null;
		mLocalPort = mPublicPort = mPrivatePort = 0;
	}
	
	boolean sendTo(String message, InetAddress addr, int port) throws IOException {
		boolean result = false;
		// Gives false without sending when there is no socket or the message is null; the payload
		// is the string's bytes in the platform default charset.
		if (this.mSocket == null) {
			logInfo("socket is null");
			return false;
		}
		if (message != null) {
			DatagramPacket dp = new DatagramPacket(message.getBytes(), message.getBytes().length, addr,
					port);
			sendPacket(dp);
			result = true;
		}
		return result;
	}

	void sendPacket(DatagramPacket dp) throws IOException {
		if (VERBOSE) {
			String msg = new String(dp.getData(), 0, dp.getLength());
			// Any datagram to the server's port number is logged as going to the server, whatever
			// its address.
			if (dp.getPort() == RmsBase.getPort()) {
				logInfo(String.format("==> server %s", msg));
			} else {
				logInfo(String.format("==> %15s:%5d %s", dp.getAddress().getHostAddress(),
						dp.getPort(), msg));
			}
		}
		this.mSocket.send(dp);
	}

	static void applyRetryConfig(JSONArray retryConfig) {
		try {
			int try_interval = TRY_INTERVAL;
			int try_count = TRY_COUNT;
			// The settings object is element 4 of the array. A missing element or a value of the
			// wrong type ends the method through the ignored exception, so the current values are
			// kept.
			JSONObject retryNetLgu = retryConfig.getJSONObject(4);
			if (retryNetLgu.has("tryInterval"))
				try_interval = retryNetLgu.getInt("tryInterval");
			if (retryNetLgu.has("tryCnt"))
				try_count = retryNetLgu.getInt("tryCnt");
			// The statics change only when a value differs; e.g. tryCnt 5 with tryInterval
			// unchanged sets TRY_COUNT to 5 and logs both values.
			if (try_interval != TRY_INTERVAL || try_count != TRY_COUNT) {
				SafeLog.debug(
						TAG,
						String.format(
								"UdpConnectionBuilder : tryInterval = %d,  tryCount = %d",
								try_interval, try_count));
				TRY_INTERVAL = try_interval;
				TRY_COUNT = try_count;
			}
		} catch (Exception e) {
		}
	}

	void handleConnectionInfo(JSONArray message) throws JSONException {
		// Element 3 holds "req" for a request and element 4 holds the body.
		JSONObject body = message.getJSONObject(4);
		boolean localWifi = RmsService.getInstance().isWifiConnected();
		boolean remoteWifi = body.has("netType") && 1 == body.getInt("netType");
		boolean tcp = isTcpRequest(message);
		boolean isRequest = "req".equals(message.getString(3));
		if (isRequest && body.has("imsiNo")) {
			mRemoteImsi = body.getString("imsiNo");
		}
		// A peer endpoint message settles the pending requests of types 3 and 0, so they are
		// neither resent nor timed out afterwards.
		removeRequest(3);
		removeRequest(0);
		relayMode = false;
		mNetType = body.has("netType") ? body.getInt("netType") : 0;
		addresses.clear();
		// Over TCP the requesting side listens, interrupting any server thread already running,
		// and the answering side connects to the first private address; addresses stays empty in
		// both cases.
		if (tcp) {
			if (isRequest) {
				if (mTcpServerThread != null) {
					mTcpServerThread.interrupt();
				}
				mTcpServerThread = new TcpServerThread(this);
				mTcpServerThread.start();
			} else if (body.has("PrivateAddr")) {
				JSONObject addr = body.getJSONArray("PrivateAddr").getJSONObject(0);
				String ip = addr.getString("ip");
				int port = addr.getInt("port");
				logInfo(String.format("[TCP] connect to %s:%d", ip, port));
				new TcpClientConnectThread(this, ip, port).start();
			}
		} else {
			// The public endpoint is added first, so it comes before any private endpoint in
			// addresses.
			if (body.has("PublicAddr")) {
				JSONObject addr = body.getJSONObject("PublicAddr");
				addresses.add(addr.getString("ip") + ADDRESS_SEPARATOR + addr.getInt("port"));
			}
			if (localWifi != remoteWifi) {
				// private addresses are remembered but not tried across different network types
				if (body.has("PrivateAddr")) {
					JSONArray privateAddrs = body.getJSONArray("PrivateAddr");
					for (int i = 0; i < privateAddrs.length(); i++) {
						JSONObject addr = privateAddrs.getJSONObject(i);
						// Only the last array entry survives in mPrivateAddr and mPrivatePort,
						// which buildAddressPayload later prefers over the public endpoint.
						mPrivateAddr = addr.getString("ip");
						mPrivatePort = addr.getInt("port");
					}
				}
				if (VERBOSE) {
					logInfo("ignore private ip");
				}
			} else if (body.has("PrivateAddr")) {
				JSONArray privateAddrs = body.getJSONArray("PrivateAddr");
				for (int i = 0; i < privateAddrs.length(); i++) {
					JSONObject addr = privateAddrs.getJSONObject(i);
					String address = addr.getString("ip") + ADDRESS_SEPARATOR + addr.getInt("port");
					addresses.add(address);
					mPrivateAddr = addr.getString("ip");
					mPrivatePort = addr.getInt("port");
				}
			}
			// The announce task is registered like any timed request, so the receive loop sends
			// and resends it.
			TimedMessage punch = new ConnectedAnnounceTask(this);
			registerRequest(punch);
			// The first punch waits 300 ms when only the remote is on Wi-Fi, or when both are and
			// this side is the service host. Otherwise it goes out at once.
			if (localWifi && remoteWifi) {
				if (RmsService.getInstance().isServiceHost()) {
					punch.delay(300);
				}
			} else if (remoteWifi) {
				punch.delay(300);
			}
		}
	}

	void registerRequest(TimedMessage timedMessage) {
		synchronized (pendingRequests) {
			// Replaces any pending message of the same type, so the newest request of a type wins.
			pendingRequests.put(timedMessage.type, timedMessage);
		}
	}

	TimedMessage findRequest(int type) {
		synchronized (pendingRequests) {
			return (TimedMessage) pendingRequests.get(type);
		}
	}

	boolean removeRequest(int type) {
		boolean result = false;
		synchronized (pendingRequests) {
			// True only when a message of that type was pending.
			if (pendingRequests.remove(type) != null) {
				result = true;
			}
		}
		return result;
	}

	static int getResultCode(JSONArray message) throws JSONException {
		JSONObject body = message.getJSONObject(4);
		// A body without rescode counts as success (0); a missing element 4 throws JSONException.
		return body.has("rescode") ? body.getInt("rescode") : 0;
	}

	private static NetworkType getNetOperator(String netProvider) {
		// A null or unmatched operator name gives NET_NONE.
		if ("LG U+".equals(netProvider)
				|| "LG UPLUS".equals(netProvider)) {
			return NetworkType.NET_PRIRALIO;
		}
		return NetworkType.NET_NONE;
	}

	void resetRequest(int type) {
		synchronized (pendingRequests) {
			// Does nothing when no message of that type is pending. The reset runs under the map
			// lock, so the loop cannot resend the message while it is being reset.
			TimedMessage timedMessage = (TimedMessage) pendingRequests.get(type);
			if (timedMessage != null) {
				timedMessage.reset();
			}
		}
	}

	static boolean isTcpRequest(JSONArray jsonPacket) throws JSONException {
		boolean result = true;
		JSONObject body = jsonPacket.getJSONObject(4);

		// For a request, TCP is chosen only when protocoltype is absent or "tcp", this device is
		// not on Wi-Fi, the remote netType is not 1, and both operator names map to NET_PRIRALIO;
		// e.g. a remote reporting netType 1 always yields UDP.
		if ("req".equals(jsonPacket.getString(3))) {

			boolean forceTCP = true;
			String protocoltype = "tcp";

			if (body.has("protocoltype")) {
				protocoltype = body.getString("protocoltype");
				forceTCP = "tcp".equals(protocoltype);
			}
			String localNetOperator = RmsService.getInstance().getNetworkOperatorName();
			String remoteNetOperator = "";
			if (body.has("netProvider"))
				remoteNetOperator = body.getString("netProvider");
			boolean localWifi = RmsService.getInstance().isWifiConnected();
			int netType = 0;
			if (body.has("netType")) {
				netType = body.getInt("netType");
				if (1 == netType)
					netType = 1;
				else
					netType = 0;
			}

			if (forceTCP && !localWifi
					&& netType == 0
					&& getNetOperator(localNetOperator) == NetworkType.NET_PRIRALIO
					&& getNetOperator(remoteNetOperator) == NetworkType.NET_PRIRALIO)
				result = true;
			else
				result = false;
		} else {
			// For any other message, TCP is the default, and only a protocoltype other than "tcp"
			// turns it off.
			if (body.has("protocoltype")) {
				String protocoltype = body.getString("protocoltype");
				result = "tcp".equals(protocoltype);
			}
		}
		return result;
	}

	static String getLocalNumber () {
		return RmsService.getInstance().getCtn();
	}
	
	static boolean isServiceHost () {
		return RmsService.getInstance().isServiceHost();
	}
	private void clearHandlers() {
		// Clears each handler's per-attempt state. startConnect, startRelay, notifyMade and
		// notifyConnectionFail call this before starting over.
		for (PacketHandler handler : (Collection<PacketHandler>) handlers.values()) {
			handler.reset();
		}

		mConnected = false;
	}

	@Override
	protected final Connection getConnection() {
		return mChannel;
	}

	@Override
	protected final void notifyConnectionFail(int reasonCode) {
		mTryCount++;
		logInfo("onConnectionFail try count = " + mTryCount);
		clearHandlers();
		mConnected = false;

		// Drops pending types 4, 5 and 2 so the loop stops resending them after a failure.
		removeRequest(4);
		removeRequest(5);
		removeRequest(2);

		if (RmsService.getInstance().isServiceHost()) {
			if (mTryCount > 0) {
				super.notifyConnectionFail(reasonCode);
				mTryCount = 0;
			}
		} else {
			if (mTryCount > 0) {
				super.notifyConnectionFail(reasonCode);
				mTryCount = 0;
			} else {
				Thread t = new DelayedStartThread(this);
				t.start();
			}
		}

	}

	// picks a local port different from the previous one
	private int nextLocalPort() {
		int newPort = lastPort;
		// Rerolls until the port differs from the previous one, in 32100 to 32199, or in 32200 to
		// 32239 when random ports are off; e.g. lastPort 32150 and a roll of 32150 forces another
		// roll.
		while (newPort == lastPort) {
			if (mUseRandomPort)
				newPort = new Random().nextInt(100) + 32100;
			else
				newPort = new Random().nextInt(40) + 32200;
		}
		lastPort = newPort;
		return lastPort;
	}

	static String timestampNow() {
		// Seventeen digits running from year down to milliseconds, in the default time zone.
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
	}

	private void logRemoteDevices() {
		logInfo("[RemoteDeviceList +]");
		for (Device device : (Collection<Device>) mRemoteDeviceList.allDevices()) {
			SafeLog.info(TAG, String.format("remote device list: %s", device.toString()));
		}
		logInfo("[RemoteDeviceList -]");
	}

	final void addRequestedDevices(DeviceList list) {
		if (list != null) {
			logInfo("addRequestedDevicesToConnectionStatus : " + list);
			// Every device is marked requested both in the list and in the service's client set; a
			// null list does nothing.
			list.setStatusForAll("requested");
			for (Device device : (Collection<Device>) list.allDevices()) {
				RmsService.getInstance().clientSet.updateClientStatus(
						new Device(device.ctn, device.uuid),
						0,
						"requested", device.options);
			}
			logRemoteDevices();
		}
	}

	final void handleRegister(TimedMessage m) {
		// With a push id already registered, only the registration is resent. Otherwise push
		// registration is started, and WaitForReadyThread gets the same message m.
		if (RmsApplication.isGcmRegistered()) {
			logInfo("re-register GCM push id to RMS server");
			registerRequest(new RegisterMessage(this));
		} else {
			RmsApplication.registerGcm();
			new WaitForReadyThread(this, m).start();
		}
	}

	final void resolveNat(MappingCallback callback) {
		// The mapper is cleared before anything else is checked. When the service is suspended,
		// relay mode is on, Wi-Fi is off or no local address exists, it stays cleared with no
		// mapping started; otherwise mapping uses the first local address.
		mPortMapper.clear();
		if (!RmsService.getInstance().suspended && !relayMode && RmsService.getInstance().isWifiConnected()) {
			List addrs = RmsService.getInstance().getLocalAddresses();
			if (addrs.size() > 0) {
				mPortMapper.start(callback, (InetAddress) addrs.get(0));
			}
		}
	}

	final void logInfo(String msg) {
		SafeLog.debug(TAG, String.format("UdpConnectionBuilder.%s %s", this.getName(), msg));
	}

	final void setAcceptedRemoteDevice(String ctn, String uuid) {
		logInfo("setAcceptedRemoteDevice [" + ctn + ", " + uuid + "]");
		mRemoteDeviceList.addOrUpdate(ctn, uuid, "accepted");
		logRemoteDevices();
	}

	public final void declineJoin(String ctn, boolean relay, boolean busy) {
		// A busy decline is sent with code 2; any other decline is sent with 0.
		registerRequest(new JoinRequest(this, ctn, relay, busy ? 2
				: 0));
	}

	final void startConnect(List<Device> list) {
		logInfo("startConnect");
		clearHandlers();
		mRemoteDeviceList.addAll(list, "need-invite");
		logRemoteDevices();
		mTryCount = 0;
		mStartTimestamp = timestampNow();
		// The attempt deadline is 60 s from now, e.g. a start at 1,000,000 ms elapsed expires at
		// 1,060,000. run then calls notifyConnectionFail(202).
		mConnectionStartTime = SystemClock.elapsedRealtime() + 60000;
		registerRequest(new DeviceInfoMessage(this, true));
	}

	final void sendDirectMessage(List<Device> list, String mode, String payload) {
		registerRequest(new UdmMessage(this, list, mode, payload));
	}

	final void queueHeartbeat(boolean delayed) {
		HeartbeatMessage m = new HeartbeatMessage(this);
		if (delayed)
			m.reset();
		registerRequest(m);
	}

	final boolean checkRemoteDeviceStatus(String ctn, String uuid, String status) {
		logInfo("checkIfRemoteDeviceStatusIs[" + ctn + ", " + uuid + "]");
		Device remoteDevice = mRemoteDeviceList.findDevice(ctn, uuid);
		// False when no such device is in the list.
		return remoteDevice != null && status.equals(remoteDevice.status);
	}

	/**
	 * Sends at most one result per attempt, because the start timestamp is cleared afterwards. 202
	 * becomes 4010, and 301 becomes 4011 only on the client side of an existing channel. The relay
	 * room id is -1 outside relay mode.
	 */
	final void sendConnectionResult(int resultCode) {
		if (this.mStartTimestamp == null) {
			logInfo("mConnectionStartTime is null");
		} else {
			if (resultCode == 202)
				resultCode = 4010;
			else if (   this.mChannel != null 
					&& this.mChannel.isServer()  == false 
					&& resultCode == 301)
				resultCode = 4011;
			registerRequest(new FinishMessageTask(this, resultCode, this.mStartTimestamp, relayMode,
					relayMode?this.mRoomId:-1));
			// Clearing makes isConnecting false, and any later call before the next start only
			// logs.
			this.mStartTimestamp = null;
		}
	}

	final void logError(String msg) {
		SafeLog.error(TAG, String.format("UdpConnectionBuilder.%s %s", this.getName(), msg));
	}

	final void removeFromRemoteDeviceList(String ctn, String uuid) {
		logInfo("removeFromRemoteDeviceList [" + ctn + ", " + uuid + "]");
		mRemoteDeviceList.removeDevice(ctn, uuid);
		logRemoteDevices();
	}

	final void startRelay(List<Device> list) {
		logInfo("startRelay");
		clearHandlers();
		mRemoteDeviceList.addAll(list, "need-invite");
		logRemoteDevices();
		mTryCount = 0;
		mStartTimestamp = timestampNow();
		mConnectionStartTime = SystemClock.elapsedRealtime() + 60000;
		// A relay attempt starts with a SequenceTask instead of a DeviceInfoMessage but gets the
		// same 60-second deadline.
		registerRequest(new SequenceTask(this));
	}

	@Override
	protected final void notifyMade() {
		// The status message is queued only on the service host, and only when the channel is not
		// TCP.
		if (RmsService.getInstance().isServiceHost() && mTcpSocket == null) {
			registerRequest(new StatusMessage(this));
		}

		RtpConnection conn = null;
		// A TCP socket takes precedence and is cleared so a later attempt cannot reuse it;
		// otherwise the current signalling UDP socket is handed to the connection.
		if (mTcpSocket != null) {
			conn = new RtpConnection(mTcpSocket);
			mTcpSocket = null;
		} else {
			conn = new RtpConnection(mSocket);
		}

		if (relayMode)
			conn.setRoom(this.mRoomId, this.mRoomKey);
		else
			conn.setReadTimeout();
		conn.startRtp();
		
		try {
			// A fresh socket replaces the one now owned by conn, so the receive loop stops reading
			// the connection's traffic; if creation fails, the error is only logged.
			mSocket = createSocket();
			mConnected = false;
			queueHeartbeat(false);
		} catch (SocketException e) {
			logError(SafeLog.getStackTrace(e));
		}
		clearHandlers();
		conn.setConfig(mAuthToken);
		conn.connectTo(mRelaySocketAddress);
		// Assigned before super.notifyMade so that getConnection already returns it there.
		mChannel = conn;
		super.notifyMade();
	}

	final void refreshRemoteDeviceList(JSONArray json) throws JSONException {
		if (mRemoteDeviceList != null) {
			JSONObject body = json.getJSONObject(4);

			// Each dstctnList entry reports a device as failed: its client status becomes failed
			// and it leaves mRemoteDeviceList. A body without the list only logs the current list.
			if (body.has("dstctnList")) {
				logInfo("refresh RemoteDeviceList");
				JSONArray dstctnList = body.getJSONArray("dstctnList");
				for (int i = 0; i < dstctnList.length(); i++) {
					String ctn = dstctnList.getJSONObject(i).getString("dstctn");
					String uuid = dstctnList.getJSONObject(i).getString("dstuuid");
					RmsService.getInstance().clientSet.updateClientStatus(
							new Device(ctn, uuid),
							0,
							"failed", null);

					logInfo("RemoteDeviceList remove: [" + ctn + ", " + uuid + "]");
					if (mRemoteDeviceList.contains(ctn, uuid)) {
						mRemoteDeviceList.removeDevice(ctn, uuid);
					}
				}
			}
			logRemoteDevices();
		}
	}

	final void connectToRelay(boolean inviteRemote) {
		Thread t = new RelayConnectThread(this, inviteRemote);
		t.start();
	}

	final void handleConnectPush(String message) {
		// The timestamp is set before the thread starts, so the attempt already counts as
		// connecting.
		mStartTimestamp = timestampNow();
		Thread t = new ConnectPushThread(this, message);
		t.start();
	}

	final void inviteRequest(List<Device> list) {
		logInfo("inviteRequest" + list);
		mRemoteDeviceList.addAll(list, "need-invite");
		logRemoteDevices();
		// Registering would overwrite a pending type 12 invite, so an InviteTask is added only
		// when none is pending; the devices join the list either way.
		if (findRequest(12) == null) 
			registerRequest(new InviteTask(this));
	}

	final void handleInvitePush(String message) {
		mStartTimestamp = timestampNow();
		Thread t = new InvitePushThread(this, message);
		t.start();
	}

	final JSONArray buildAddressPayload() {
		try {
			String local_address = mLocalAddr;
			int port = mLocalPort;
			if (local_address == null) {
				List local_addrs = RmsService.getInstance().getLocalAddresses();
				if (local_addrs.size() > 0) {
					local_address = ((InetAddress) local_addrs.get(0)).getHostAddress();
				}
				else {
					local_address = "0.0.0.0";
				}
				port = mSocket.getLocalPort();
			}
			
			String remote_imsi = (mRemoteImsi == null) ? "0" : mRemoteImsi;
			// A remote IMSI that is unknown or "0" is looked up instead of being sent as is.
			if ("0".equals(remote_imsi)) {
				logInfo("remote imsi==null");
				remote_imsi = RmsService.getInstance().lookupImsi(RmsService.getInstance().getCtn());
			}
			
			if (RmsService.getInstance().getImsi() == null || "0".equals(RmsService.getInstance().getImsi())) {
				logInfo("local imsi==null");
				RmsService.getInstance().setImsi(
						RmsService.getInstance().lookupImsi(this.mLocalId)
						);
			}
			
			// Two entries, local first and then remote. The remote side uses the private endpoint
			// when one is known and the public one otherwise.
			ConnectionInfo[] connections = new ConnectionInfo[] {
					new ConnectionInfo(this,
							this.mLocalId, 
							RmsService.getInstance().getImsi(),
							RmsService.getInstance().getNetworkType(), 
							local_address, port, "udp"), new ConnectionInfo(this,
							RmsService.getInstance().getCtn(), remote_imsi, mNetType,
							mPrivateAddr == null ? mPublicAddr : mPrivateAddr,
							mPrivatePort == 0 ? mPublicPort : mPrivatePort, "udp") };

			JSONArray json = new JSONArray();
			for (ConnectionInfo connection : connections) {
				JSONObject o = new JSONObject();
				o.put("imsiNo", connection.imsi);
				o.put("ctn", connection.ctn);
				o.put("netType", connection.netType);
				o.put("ip", connection.ip);
				o.put("port", connection.port);
				o.put("protocoltype", connection.protocoltype);
				o.put("uuid", connection.uuid);
				json.put(o);
			}
			return json;
		} catch (Exception e) {
			logError(SafeLog.getStackTrace(e));
		}
		return null;
	}

	final void startResetThread() {
		Thread t = new ConnectionResetThread(this);
		t.start();
	}

	final boolean isConnecting() {
		return mStartTimestamp != null;
	}

	final void cancelPending() {
		removeRequest(2);
	}

	final void close() {
		logInfo("close");
		// run checks this flag on every pass.
		mClosing = true;
		if (mTcpServerThread != null) {
			TcpServerThread serverThread = mTcpServerThread;
			// Closing the listening socket is what ends the TCP server thread; the UDP loop keeps
			// running until its closing exchanges finish.
			if (serverThread.serverSocket != null) {
				try {
					serverThread.serverSocket.close();
				} catch (IOException e) {
					serverThread.session.logError("[TCP] server thread, " + SafeLog.getStackTrace(e));
				}
			}
		}
	}
	
	final DatagramSocket createSocket () throws SocketException {
		DatagramSocket newSocket = null;
		for (int i=0; i < maxRetries; i++) {
			try {
				// Each try binds a new port from nextLocalPort; after three failures a
				// SocketException naming the last port tried is thrown.
				newSocket = new DatagramSocket(nextLocalPort());
				break;
			} catch (SocketException e) {
				logInfo("newSocket exception " + e);
			}
		}
		
		if (newSocket == null) {
			throw new SocketException("fail to create new socket..port=" + lastPort);
		}
		
		if (!relayMode) {
			int local_port = newSocket.getLocalPort();
			if (mPortMapper.isReady()) {
				// The mapping uses the same internal and external port.
				mPortMapper.addMapping(local_port, local_port);
			}
		}
		newSocket.setReuseAddress(true);
		newSocket.setSoTimeout(soTimeoutMs);

		logInfo("new DatagramSocket: port = " + newSocket.getLocalPort());
		return newSocket;
	}

	@Override
	public final void onComplete() {
		if (!mClosing && this.mSocket != null) {
			// A finished mapping only raises this flag; the run loop swaps the socket at its next
			// receive timeout, so the swap happens on the loop's own thread.
			mPendingClose = true;
		}
	}

	final boolean isRemoteDeviceListEmpty() {
		return mRemoteDeviceList.isEmpty();
	}

	final void startAddressLookup () {
		serviceList = RmsService.getInstance().getServices();
		if (pendingDevices == null) {
			pendingDevices = new ArrayList<Device>();
		} else {
			pendingDevices.clear();
		}
		// The pending list is reset to a single entry holding this device's ctn.
		pendingDevices.add(new Device(RmsService.getInstance().getCtn()));
		// The result and the failure are both reported with 4002, and the restart is posted 100 ms
		// later on the service handler.
		sendConnectionResult(4002);
		notifyConnectionFail(4002);
		RmsService.getInstance().getHandler().postDelayed(new RestartRunnable(this), 100);
	}
	
	final void reRegister () {
		registerRequest(new RegisterMessage(this));
	}

	@Override
	public final void run() {
		int errorCount = 0;
		// Host resolution is retried every 500 ms. The fourth failure quits (errorCount 4 > 3),
		// and while closing the first failure quits.
		while (!interrupted()) {
			try {
				mServerAddress = mProtocol.resolveHost();
				if (VERBOSE) {
					logInfo("server : " + mServerAddress.getHostAddress());
				}
				break;
			} catch (UnknownHostException e) {
				errorCount++;
				if (mClosing || errorCount > maxRetries) {
					logInfo(String.format("quit."));
					return;
				}
				SafeLog.info(TAG, e.toString());
				try {
					Thread.sleep(500);
				} catch (InterruptedException e2) {
					SafeLog.info(TAG, e2.toString());
				}
			}
		}
		if (!interrupted()) {
			try {
				byte[] buffer = new byte[bufferSize];
				DatagramPacket recvPacket = new DatagramPacket(buffer, bufferSize);
				String message;

				while (!interrupted()) {
					// Restores the full length, since each receive shrinks the packet's length to
					// that of the last datagram.
					recvPacket.setData(buffer, 0, buffer.length);

					try {

						// while closing, keep running only until the pending closing exchanges are done
						if (mClosing && findRequest(1) == null
								&& findRequest(7) == null
								&& findRequest(6) == null
								&& findRequest(13) == null) {
							logInfo("quit thread.");
							break;
						}

						if (mConnectionStartTime > 0
								&& mConnectionStartTime < SystemClock.elapsedRealtime()) {
							// Cleared before the failure is reported, so the deadline fires only
							// once.
							mConnectionStartTime = -1;
							notifyConnectionFail(202);
						}

						synchronized (pendingRequests) {
							// Iterating a clone lets removeRequest and the handlers change the map
							// during the pass; the lock is reentrant, so removeRequest inside this
							// block does not block.
							HashMap map = (HashMap) pendingRequests.clone();
							for (TimedMessage packet : (Collection<TimedMessage>) map.values()) {
								// A false result from trySend means the message gave up. A message
								// with oneShot false is removed, and the handler for the same type
								// is told through onTimeout.
								if (!packet.trySend()) {
									int type = packet.type;
									if (packet.oneShot == false) {
										removeRequest(type);
									}
									PacketHandler handler = (PacketHandler) handlers.get(type);
									if (handler != null) {
										handler.onTimeout();
									}
								}
							}
						}
						// Blocks for at most soTimeoutMs.
						mSocket.receive(recvPacket);
						message = new String(buffer, 0, recvPacket.getLength());
						if (VERBOSE) {
							if (recvPacket.getPort() == RmsBase.getPort()) {
								logInfo(String.format("<== server %s", message));
							} else {
								logInfo(String.format("<== %15s:%5d %s",
										recvPacket.getAddress().getHostAddress(),
										recvPacket.getPort(), message));
							}
						}

						int messageType = mProtocol.getMessageType(message);

						// An unrecognised packet counts as a server error only when it comes from
						// the server's address; from anywhere else it is dropped.
						if (messageType == -1) {
							if (recvPacket.getAddress().equals(mServerAddress)) {
								notifyServerError();
							}
							continue;
						}

						PacketHandler handler = (PacketHandler) handlers.get(messageType);
						if (handler != null) {
							// The handler gets the whole packet; a type with no handler is
							// ignored.
							handler.handlePacket(recvPacket);
						}

					} catch (SocketException e) {
						logError(e.toString());
					} catch (UnknownHostException e) {
						logError(e.toString());
					} catch (SocketTimeoutException e) {
						// A receive timeout is the normal idle path, and only here does a flagged
						// mapping completion replace the socket and queue a heartbeat.
						if (mPendingClose) {
							mPendingClose = false;
							mSocket = createSocket();
							queueHeartbeat(false);
						}
					}
				}

				// The signalling socket is closed only when mConnected is false.
				if (!mConnected) {
					mSocket.close();
				}
				if (mClosing) {
					// On close, resolveNat runs with no callback, and it begins by clearing the
					// mapper.
					resolveNat(null);
				}
			} catch (Exception e) {
				logError(SafeLog.getStackTrace(e));
			}
			logInfo(String.format("quit."));
		}
	}

}
