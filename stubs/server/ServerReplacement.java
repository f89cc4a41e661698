// Server replacement, for running the app on this machine: one small program in place of the
// signalling server (UDP), the relay server (TCP) and the push service (TCP, read by the GCM
// stand-in in stubs/gcm), none of which can be had. It keeps a table of the registered numbers and
// their push ids, sets up relay rooms with keys and members, forwards signalling between phones and
// relay frames between room members, and pushes invitations and messages to registered phones.
// Start: java -cp <org.json jar> stubs/server/ServerReplacement.java [--host 127.0.0.1] [--port 32000] [--relay-port 32001]
// (UDP signalling and TCP push on --port, TCP relay on --relay-port). Tests: ServerReplacement.start(...) / stop().
package stubs.server;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays the signalling, relay and push servers in one process, with one daemon thread each for the
 * UDP signalling loop, the push accept loop and the relay accept loop, and one more thread per
 * accepted push or relay socket. The tables of devices, push links, queued pushes and rooms are
 * shared by these threads and are touched inside the server's own monitor. A signalling request
 * updates those tables and is answered on UDP; invitations, connection requests and messages go
 * out over a push link, or are queued under the push id until a link that says HELLO with that id
 * connects. Relay members read 20-byte-header frames, gather the pieces of each message by payload
 * type until the piece with the end bit arrives, then treat a message whose target byte is 0 as a
 * JSON room command and copy any other to the room members it names. Replies and room notices are
 * collected in an outbox while the lock is held and are written only after it is released.
 */
public final class ServerReplacement {
	static final int RELAY_HEADER = 20;
	static final int RELAY_CHUNK = 1200;
	static final int COMMAND_TYPE = 120;
	static final int TO_ALL = 127;
	static final int SSRC = 0x34391600;
	static volatile boolean verbose = true;

	final String host;
	final DatagramSocket udp;
	final ServerSocket pushServer;
	final ServerSocket relayServer;
	volatile boolean running = true;
	final List<Socket> sockets = new ArrayList<>();

	final Map<String, Device> devices = new HashMap<>();
	final Map<String, PushLink> pushLinks = new HashMap<>();
	final Map<String, List<String>> pendingPushes = new HashMap<>();
	final Map<Integer, Room> rooms = new HashMap<>();
	int nextRoomId = 10001;
	final Random random = new Random();

	static final class Device {
		String ctn;
		String pushId = "";
		InetSocketAddress endpoint;
		int netType;
		String netProvider = "";
		int clientType;
	}

	static final class Room {
		int id;
		String key;
		String provider;
		long created = System.currentTimeMillis();
		boolean used = false;
		Object serviceInfo;
		int nextId = 2;
		final Map<Integer, Member> members = new TreeMap<>();
	}

	private ServerReplacement(String host, DatagramSocket udp, ServerSocket pushServer, ServerSocket relayServer) {
		this.host = host;
		this.udp = udp;
		this.pushServer = pushServer;
		this.relayServer = relayServer;
	}

	/**
	 * Starts the server on host: UDP signalling and TCP push on port, the relay on relayPort. A port
	 * of 0 picks a free one (read it back with getPort / getRelayPort).
	 */
	public static ServerReplacement start(String host, int port, int relayPort) throws IOException {
		InetAddress address = InetAddress.getByName(host);
		DatagramSocket udp = null;
		ServerSocket push = null;
		for (int attempt = 0; push == null; attempt++) {
			udp = new DatagramSocket(new InetSocketAddress(address, port));
			try {
				push = new ServerSocket();
				push.setReuseAddress(true);
				push.bind(new InetSocketAddress(address, udp.getLocalPort()));
			} catch (IOException e) {
				push.close();
				push = null;
				udp.close();
				if (port != 0 || attempt > 20) {
					throw e;
				}
			}
		}
		ServerSocket relay = new ServerSocket();
		relay.setReuseAddress(true);
		relay.bind(new InetSocketAddress(address, relayPort));
		ServerReplacement server = new ServerReplacement(host, udp, push, relay);
		server.spawn("udp", server::runUdp);
		server.spawn("push", server::runPushAccept);
		server.spawn("relay", server::runRelayAccept);
		log("listening on " + host + ": UDP signalling and TCP push on " + server.getPort()
				+ ", TCP relay on " + server.getRelayPort());
		return server;
	}

	public int getPort() {
		return udp.getLocalPort();
	}

	public int getRelayPort() {
		return relayServer.getLocalPort();
	}

	public void stop() {
		running = false;
		udp.close();
		closeQuietly(pushServer);
		closeQuietly(relayServer);
		synchronized (sockets) {
			for (Socket s : sockets) {
				closeQuietly(s);
			}
			sockets.clear();
		}
	}

	public synchronized boolean isRegistered(String ctn) {
		return devices.containsKey(ctn);
	}

	/**
	 * Pushes a message to a registered number, as the server does for invitations: false when the
	 * number is unknown or registered without a push id. A phone that is not connected gets it when
	 * its push link comes up.
	 */
	public synchronized boolean push(String ctn, String message) {
		Device d = devices.get(ctn);
		return d != null && push(d, message);
	}

	public static void main(String[] args) throws Exception {
		String host = "127.0.0.1";
		int port = 32000;
		int relayPort = -1;
		for (int i = 0; i + 1 < args.length; i += 2) {
			if ("--host".equals(args[i])) {
				host = args[i + 1];
			} else if ("--port".equals(args[i])) {
				port = Integer.parseInt(args[i + 1]);
			} else if ("--relay-port".equals(args[i])) {
				relayPort = Integer.parseInt(args[i + 1]);
			} else {
				throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		ServerReplacement server = start(host, port, relayPort < 0 ? port + 1 : relayPort);
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		synchronized (server) {
			while (server.running) {
				server.wait(1000);
			}
		}
	}

	// ---- signalling (UDP) ----

	private void runUdp() {
		byte[] buffer = new byte[8192];
		while (running) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				udp.receive(packet);
				handleDatagram(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8),
						(InetSocketAddress) packet.getSocketAddress());
			} catch (Exception e) {
				if (running) {
					log("udp: " + e);
				}
			}
		}
	}

	void handleDatagram(String text, InetSocketAddress from) throws IOException, JSONException {
		log("<== " + from.getPort() + " " + text);
		JSONArray msg;
		try {
			msg = new JSONArray(text);
		} catch (JSONException e) {
			log("not a JSON array, ignored");
			return;
		}
		if (msg.length() < 5) {
			return;
		}
		String ctn = msg.optString(0);
		String code = msg.optString(2);
		JSONObject body = msg.optJSONObject(4);
		if (body == null) {
			body = new JSONObject();
		}
		JSONObject reply;
		synchronized (this) {
			Device self = devices.get(ctn);
			// available and unReg come from one-shot sockets; the phone's own socket is kept
			if (self != null && !"available".equals(code) && !"unReg".equals(code)) {
				self.endpoint = from;
			}
			if ("req".equals(msg.optString(3))) {
				reply = answer(ctn, code, body, from, self);
			} else {
				// join answers of the inviter: the joining phone got its answer from here
				reply = null;
			}
		}
		if (reply != null) {
			sendUdp(from, envelope(ctn, code, "res", reply));
		}
	}

	private JSONObject answer(String ctn, String code, JSONObject body, InetSocketAddress from, Device self)
			throws IOException, JSONException {
		switch (code) {
		case "reg": {
			Device d = self != null ? self : new Device();
			d.ctn = ctn;
			d.pushId = body.optString("pushId", "");
			d.netType = body.optInt("netType");
			d.netProvider = body.optString("netProvider", "");
			d.clientType = body.optInt("clientType");
			d.endpoint = from;
			devices.put(ctn, d);
			return result(0);
		}
		case "unReg":
			devices.remove(ctn);
			return result(0);
		case "keep":
			if (self == null) {
				return result(2001);
			}
			self.netType = body.optInt("netType", self.netType);
			return result(0);
		case "qos":
		case "fin":
			return result(0);
		case "available":
			return result(devices.containsKey(body.optString("dstctn")) ? 0 : 6100);
		case "create":
			return self == null ? result(11001) : createRoom(ctn);
		case "removeRoom": {
			Room room = rooms.get(body.optInt("roomId", -1));
			if (room != null && room.provider.equals(ctn)) {
				dropRoom(room);
			}
			return null;
		}
		case "invite": {
			if (self == null) {
				return result(7001);
			}
			JSONObject pushed = copyWithTypes(body);
			JSONArray failed = new JSONArray();
			JSONArray dstList = body.optJSONArray("dstctnList");
			for (int i = 0; dstList != null && i < dstList.length(); i++) {
				JSONObject dst = dstList.getJSONObject(i);
				Device d = devices.get(dst.optString("dstctn"));
				if (d == null || !push(d, envelope(ctn, "invite", "req", pushed))) {
					failed.put(new JSONObject().put("dstctn", dst.optString("dstctn")).put("dstuuid", dst.optString("dstuuid")));
				}
			}
			return failed.length() == 0 ? result(0) : result(7302).put("dstctnList", failed);
		}
		case "conn": {
			if (self == null) {
				return result(3001);
			}
			Device d = devices.get(body.optString("dstctn"));
			if (d == null) {
				return result(3002);
			}
			JSONObject pushed = copyWithTypes(body);
			pushed.put("PublicAddr", address(from));
			return result(push(d, envelope(ctn, "conn", "req", pushed)) ? 3301 : 3302);
		}
		case "join": {
			if (self == null) {
				return result(8001);
			}
			Device d = devices.get(body.optString("dstctn"));
			if (d == null || d.endpoint == null) {
				return result(8002);
			}
			sendUdp(d.endpoint, envelope(ctn, "join", "req", body));
			if ("p2p".equals(body.optString("mode")) && body.optInt("accept") == 1) {
				// the caller learns where the accepting phone can be reached
				JSONObject info = new JSONObject().put("PublicAddr", address(from)).put("rescode", 0);
				for (String key : new String[] { "PrivateAddr", "netType", "netProvider", "protocoltype", "imsiNo", "appVerCode" }) {
					if (body.has(key)) {
						info.put(key, body.get(key));
					}
				}
				sendUdp(d.endpoint, envelope(ctn, "conn", "res", info));
			}
			return result(0).put("dstctn", d.ctn).put("dstuuid", "").put("mode", body.optString("mode", "relay"));
		}
		case "udm": {
			if (self == null) {
				return result(5001);
			}
			JSONArray failed = new JSONArray();
			JSONArray dstList = body.optJSONArray("dstctnList");
			for (int i = 0; dstList != null && i < dstList.length(); i++) {
				String dst = dstList.getJSONObject(i).optString("dstctn");
				Device d = devices.get(dst);
				if (d == null || !push(d, envelope(ctn, "udm", "req", body))) {
					failed.put(new JSONObject().put("dstctn", dst).put("status", -1));
				}
			}
			return failed.length() == 0 ? result(0) : result(5302).put("dstctnList", failed);
		}
		default:
			log("unknown work code " + code + ", no answer");
			return null;
		}
	}

	/**
	 * A re-sent create (same provider within 10 s, nobody in the room yet) gets the same room; any
	 * other room of this provider is dropped.
	 */
	private JSONObject createRoom(String ctn) throws JSONException {
		Room room = null;
		for (Room r : new ArrayList<>(rooms.values())) {
			if (!r.provider.equals(ctn)) {
				continue;
			}
			if (room == null && !r.used && System.currentTimeMillis() - r.created < 10000) {
				room = r;
			} else {
				dropRoom(r);
			}
		}
		if (room == null) {
			room = new Room();
			room.id = nextRoomId++;
			room.key = Long.toHexString(random.nextLong());
			room.provider = ctn;
			rooms.put(room.id, room);
		}
		return result(0).put("roomId", room.id).put("key", room.key).put("ip", host).put("port", getRelayPort());
	}

	/**
	 * Members still in the room are asked to leave it.
	 */
	private void dropRoom(Room room) throws JSONException {
		rooms.remove(room.id);
		for (Member m : room.members.values()) {
			m.room = null;
			m.id = -1;
			m.sendCommand(roomCommand("leaveRoom", "req", new JSONObject().put("clientCTN", m.ctn).put("clientUUID", m.uuid)));
		}
		room.members.clear();
	}

	private static JSONObject copyWithTypes(JSONObject body) throws JSONException {
		JSONObject copy = new JSONObject(body.toString());
		if (!copy.has("type")) {
			copy.put("type", new JSONArray());
		}
		return copy;
	}

	private static JSONObject address(InetSocketAddress a) throws JSONException {
		return new JSONObject().put("ip", a.getAddress().getHostAddress()).put("port", a.getPort());
	}

	private static JSONObject result(int code) throws JSONException {
		return new JSONObject().put("rescode", code);
	}

	private static String envelope(String ctn, String code, String kind, JSONObject body) {
		return new JSONArray().put(ctn).put("").put(code).put(kind).put(body).toString();
	}

	private void sendUdp(InetSocketAddress to, String text) throws IOException {
		log("==> " + to.getPort() + " " + text);
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		udp.send(new DatagramPacket(bytes, bytes.length, to));
	}

	// ---- push ----

	private boolean push(Device d, String message) {
		if (d.pushId == null || d.pushId.isEmpty()) {
			return false;
		}
		PushLink link = pushLinks.get(d.pushId);
		if (link == null || !link.send(message)) {
			log("push to " + d.ctn + " queued");
			pendingPushes.computeIfAbsent(d.pushId, k -> new LinkedList<>()).add(message);
		}
		return true;
	}

	private void runPushAccept() {
		while (running) {
			try {
				Socket s = pushServer.accept();
				track(s);
				spawn("push link", () -> new PushLink(s).run());
			} catch (IOException e) {
				if (running) {
					log("push accept: " + e);
				}
			}
		}
	}

	final class PushLink {
		final Socket socket;
		String pushId;

		PushLink(Socket socket) {
			this.socket = socket;
		}

		void run() {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				String hello = in.readLine();
				if (hello == null || !hello.startsWith("HELLO ")) {
					return;
				}
				pushId = hello.substring(6).trim();
				synchronized (ServerReplacement.this) {
					PushLink old = pushLinks.put(pushId, this);
					if (old != null) {
						closeQuietly(old.socket);
					}
					List<String> pending = pendingPushes.remove(pushId);
					for (int i = 0; pending != null && i < pending.size(); i++) {
						send(pending.get(i));
					}
				}
				log("push link up for " + pushId);
				while (in.readLine() != null) {
					// the phone only listens
				}
			} catch (IOException e) {
				// link closed
			} finally {
				synchronized (ServerReplacement.this) {
					if (pushId != null && pushLinks.get(pushId) == this) {
						pushLinks.remove(pushId);
					}
				}
				closeQuietly(socket);
			}
		}

		boolean send(String message) {
			try {
				synchronized (this) {
					OutputStream out = socket.getOutputStream();
					out.write((message + "\n").getBytes(StandardCharsets.UTF_8));
					out.flush();
				}
				log("push ==> " + pushId + " " + message);
				return true;
			} catch (IOException e) {
				closeQuietly(socket);
				return false;
			}
		}
	}

	// ---- relay (TCP) ----

	private void runRelayAccept() {
		while (running) {
			try {
				Socket s = relayServer.accept();
				s.setTcpNoDelay(true);
				track(s);
				Member m = new Member(s);
				spawn("relay member", m::run);
			} catch (IOException e) {
				if (running) {
					log("relay accept: " + e);
				}
			}
		}
	}

	final class Member {
		final Socket socket;
		Room room;
		int id = -1;
		String ctn = "";
		String uuid = "";
		boolean provider;
		Integer serviceMask;
		int sequence = 0;
		final Map<Integer, List<byte[]>> fragments = new HashMap<>();

		Member(Socket socket) {
			this.socket = socket;
		}

		void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					byte[] header = new byte[RELAY_HEADER];
					in.readFully(header);
					if ((header[0] & 0xff) != 0x90 || header[15] != 4) {
						throw new IOException("bad frame header");
					}
					int length = ((header[18] & 0xff) << 8) | (header[19] & 0xff);
					byte[] frame = new byte[RELAY_HEADER + length];
					System.arraycopy(header, 0, frame, 0, RELAY_HEADER);
					in.readFully(frame, RELAY_HEADER, length);
					int payloadType = header[1] & 0x7f;
					List<byte[]> message = fragments.computeIfAbsent(payloadType, k -> new ArrayList<>());
					message.add(frame);
					if ((header[1] & 0x80) == 0) {
						continue;
					}
					fragments.remove(payloadType);
					if (header[16] == 0) {
						int total = 0;
						for (byte[] f : message) {
							total += f.length - RELAY_HEADER;
						}
						ByteBuffer text = ByteBuffer.allocate(total);
						for (byte[] f : message) {
							text.put(f, RELAY_HEADER, f.length - RELAY_HEADER);
						}
						onCommand(new String(text.array(), 0, text.position(), StandardCharsets.UTF_8));
					} else {
						forward(message, header[16]);
					}
				}
			} catch (Exception e) {
				// connection gone or not speaking the relay protocol
			}
			closeQuietly(socket);
			List<Runnable> outbox = new ArrayList<>();
			try {
				synchronized (ServerReplacement.this) {
					leave(this, false, outbox);
				}
			} catch (JSONException e) {
				log("relay: " + e);
			}
			outbox.forEach(Runnable::run);
		}

		private void forward(List<byte[]> message, int target) {
			List<Member> to = new ArrayList<>();
			synchronized (ServerReplacement.this) {
				if (room == null) {
					return;
				}
				for (Member m : room.members.values()) {
					if (m != this && (target == TO_ALL || m.id == target)) {
						to.add(m);
					}
				}
			}
			for (byte[] f : message) {
				f[17] = (byte) id;
			}
			for (Member m : to) {
				m.write(message);
			}
		}

		private void onCommand(String text) throws JSONException {
			log("relay <== " + ctn + " " + text);
			JSONArray cmd = new JSONArray(text);
			if (!"req".equals(cmd.optString(1))) {
				return;
			}
			JSONObject body = cmd.optJSONObject(2);
			if (body == null) {
				body = new JSONObject();
			}
			List<Runnable> outbox = new ArrayList<>();
			synchronized (ServerReplacement.this) {
				switch (cmd.optString(0)) {
				case "connectRoom":
					connectRoom(body, outbox);
					break;
				case "changeService":
					if (room != null) {
						if (body.has("serviceMask")) {
							serviceMask = body.optInt("serviceMask");
						}
						if (provider && body.has("serviceInfo")) {
							room.serviceInfo = body.get("serviceInfo");
						}
						JSONObject status = statusOf(this, 2630);
						status.put("serviceMask", serviceMask == null ? 0 : serviceMask);
						tellOthers(this, roomCommand("roomStatus", "req", status), outbox);
					}
					break;
				case "keepAlive":
					reply(roomCommand("keepAlive", "res", new JSONObject()), outbox);
					break;
				case "disconnectRoom":
					reply(roomCommand("disconnectRoom", "res", new JSONObject()), outbox);
					leave(this, true, outbox);
					break;
				default:
					log("relay: unknown command " + cmd.optString(0));
				}
			}
			outbox.forEach(Runnable::run);
		}

		private void connectRoom(JSONObject body, List<Runnable> outbox) throws JSONException {
			Room r = rooms.get(body.optInt("roomID", -1));
			boolean asProvider = "provider".equals(body.optString("role"));
			String who = body.optString("clientCTN");
			int code = 0;
			if (r == null) {
				code = 1001;
			} else if (!r.key.equals(body.optString("roomKey"))) {
				code = 1002;
			} else if (asProvider != r.provider.equals(who)) {
				code = 1003;
			}
			if (code != 0) {
				reply(roomCommand("connectRoom", "res", new JSONObject().put("resCode", code)), outbox);
				return;
			}
			if (room != null) {
				leave(this, true, outbox);
			}
			// a phone that connects again replaces its earlier link
			for (Member m : new ArrayList<>(r.members.values())) {
				if (m.ctn.equals(who)) {
					r.members.remove(m.id);
					m.room = null;
					closeQuietly(m.socket);
				}
			}
			ctn = who;
			uuid = body.optString("clientUUID", "");
			provider = asProvider;
			serviceMask = body.has("serviceMask") ? body.optInt("serviceMask") : null;
			if (provider) {
				id = 1;
				r.serviceInfo = body.opt("serviceInfo");
			} else {
				id = r.nextId++;
			}
			room = r;
			r.used = true;
			JSONArray clients = new JSONArray();
			for (Member m : r.members.values()) {
				JSONObject c = new JSONObject().put("inRoomClientID", m.id).put("clientCTN", m.ctn)
						.put("clientUUID", m.uuid).put("role", m.provider ? "provider" : "subscriber");
				if (m.serviceMask != null) {
					c.put("serviceMask", m.serviceMask);
				}
				clients.put(c);
			}
			r.members.put(id, this);
			JSONObject res = new JSONObject().put("resCode", 0).put("inRoomClientID", id).put("clientList", clients);
			if (r.serviceInfo != null) {
				res.put("serviceInfo", r.serviceInfo);
			}
			reply(roomCommand("connectRoom", "res", res), outbox);
			if (!provider) {
				tellOthers(this, roomCommand("roomStatus", "req", statusOf(this, 2621)), outbox);
			}
		}

		private void reply(String text, List<Runnable> outbox) {
			outbox.add(() -> sendCommand(text));
		}

		void sendCommand(String text) {
			log("relay ==> " + ctn + " " + text);
			byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
			List<byte[]> frames = new ArrayList<>();
			for (int offset = 0; offset < bytes.length || offset == 0; offset += RELAY_CHUNK) {
				int length = Math.min(RELAY_CHUNK, bytes.length - offset);
				boolean last = offset + length >= bytes.length;
				ByteBuffer f = ByteBuffer.allocate(RELAY_HEADER + length);
				f.put((byte) 0x90).put((byte) (COMMAND_TYPE | (last ? 0x80 : 0)));
				synchronized (this) {
					f.putShort((short) sequence++);
				}
				f.putInt(0).putInt(SSRC).putShort((short) 0).putShort((short) 4);
				f.put((byte) Math.max(id, 0)).put((byte) 0).putShort((short) length);
				f.put(bytes, offset, length);
				frames.add(f.array());
			}
			write(frames);
		}

		void write(List<byte[]> frames) {
			try {
				OutputStream out = socket.getOutputStream();
				synchronized (out) {
					for (byte[] f : frames) {
						out.write(f);
					}
					out.flush();
				}
			} catch (IOException e) {
				closeQuietly(socket);
			}
		}
	}

	/**
	 * Takes the member out of its room and tells the others (2612/2613 provider, 2622/2623
	 * subscriber; the second of each when the link broke). An empty room is dropped.
	 */
	private void leave(Member m, boolean normal, List<Runnable> outbox) throws JSONException {
		Room r = m.room;
		if (r == null) {
			return;
		}
		if (r.members.get(m.id) == m) {
			r.members.remove(m.id);
			int code = m.provider ? (normal ? 2612 : 2613) : (normal ? 2622 : 2623);
			tellOthers(m, roomCommand("roomStatus", "req", statusOf(m, code)), outbox);
		}
		m.room = null;
		if (r.members.isEmpty()) {
			rooms.remove(r.id);
		}
	}

	private static JSONObject statusOf(Member m, int statusCode) throws JSONException {
		return new JSONObject().put("clientCTN", m.ctn).put("clientUUID", m.uuid)
				.put("inRoomClientID", m.id).put("statusCode", statusCode);
	}

	private static void tellOthers(Member from, String text, List<Runnable> outbox) {
		for (Member m : from.room.members.values()) {
			if (m != from) {
				outbox.add(() -> m.sendCommand(text));
			}
		}
	}

	private static String roomCommand(String cmd, String kind, JSONObject body) throws JSONException {
		return new JSONArray().put(cmd).put(kind).put(body).toString();
	}

	// ---- helpers ----

	private void spawn(String name, Runnable body) {
		Thread t = new Thread(body, "server replacement " + name);
		t.setDaemon(true);
		t.start();
	}

	private void track(Socket s) {
		synchronized (sockets) {
			sockets.add(s);
			sockets.removeIf(Socket::isClosed);
		}
	}

	private static void closeQuietly(java.io.Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
		}
	}

	static void log(String line) {
		if (verbose) {
			System.out.println("[server] " + line);
		}
	}
}
