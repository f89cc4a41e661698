/*
 * Base of a transport that joins a room. A read thread fills buffers from a pool of 300 and passes
 * them to onRead, and a write thread drains a priority queue of Packets through write. The
 * subclass supplies the socket I/O, packet handlers and payload size, and must call startReader
 * and startWriter before close, sendPacket or sendNow touch the queues and threads. setRoom sets
 * the room id, key and connected flag together; the room's JSON config is kept as a string, and
 * each setConfig re-parses the video rectangle from it.
 */
package com.priralio.rms;

import android.graphics.Rect;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.PriorityBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Connection {
	static String TAG = "RMS";
	static boolean debugLogging = false;
	protected ReadThread readThread;
	/**
	 * Ordered by Packet.compareTo. A PriorityBlockingQueue is unbounded, so put never blocks and
	 * 300 is only its initial capacity.
	 */
	protected PriorityBlockingQueue writeQueue;
	protected WriteThread writeThread;
	/**
	 * Pool of free read buffers: ReadThread takes one per read, and enqueueRead puts one back.
	 */
	LinkedBlockingDeque readQueue;
	ExceptionListener listener;
	protected int roomId = 0;
	protected String roomKey = "";
	protected boolean connected = false;
	/**
	 * Stays -1 until setType stores the client id assigned by the room.
	 */
	protected byte type = -1; // client type
	protected String config = null;
	protected Rect videoRect = null;
	private HashMap configCache = new HashMap();

	/**
	 * Pre-fills a deque with size packets of capacity bytes each for the channel; an interrupt
	 * leaves it partly filled and is only logged.
	 */
	public static LinkedBlockingDeque newBufferQueue(MediaChannel channel, int size, int capacity) {
		LinkedBlockingDeque queue = new LinkedBlockingDeque(size);

		try {
			for (int i = 0; i < size; i++)
				queue.put(new Packet(channel, capacity));
		} catch (InterruptedException e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}

		return queue;
	}

	private static void logConnection(String s) {
		Log.d(TAG, "Connection: " + s);
	}

	////////////////////////////////////////////////////////////////////////

	public abstract boolean isClosed();

	public abstract void removePacketHandler(MediaChannel channel);

	protected abstract void onRead(ByteBuffer buffer)
			throws InterruptedException;

	protected abstract boolean isServer();

	protected abstract int write(Packet packet) throws IOException;

	protected abstract int read(ByteBuffer buffer) throws IOException;

	public abstract void addPacketHandler(MediaChannel channel,
			ConnectionCallback sendListener,
			ConnectionCallback statsListener);

	abstract int getMaxPayloadSize();

	////////////////////////////////////////////////////////////////////////

	public void close() throws IOException {
		Log.d(TAG, toString() + "close");
		connected = false;
		writeQueue.clear();
		readQueue.clear();
		// A thread blocked in a queue take ends through its InterruptedException catch, which
		// calls notifyException, so the listener also hears about a normal close.
		readThread.interrupt();
		writeThread.interrupt();
	}

	public void onClosed() {

	}

	public final void enqueueRead(ByteBuffer buffer) throws InterruptedException {
		readQueue.put(buffer);
	}

	public final void notifyException() {
		if (listener != null)
			listener.onConnectionException(this);
	}

	public final void setListener(ExceptionListener l) {
		this.listener = l;
	}

	public final void sendPacket(Packet packet, byte dest) {
		packet.target = dest;
		// Stamping gives the packet its place among queued packets of the same priority.
		packet.stamp();
		writeQueue.put(packet);
	}

	final void setRoom(int roomId, String roomKey) {
		connected = true;
		this.roomId = roomId;
		this.roomKey = roomKey;
	}

	final void setType(byte clientID) {
		this.type = clientID;
	}

	final byte getType() {
		return type;
	}

	final int getRoomId() {
		return roomId;
	}

	final String getRoomKey() {
		return roomKey;
	}

	final boolean isConnected() {
		return connected;
	}

	/**
	 * Outside a room there is no payload type to read, so the local role decides: 2 for a service
	 * host, 1 otherwise.
	 */
	final byte readType(ByteBuffer buffer) {
		if (connected)
			return RtpConnection.getPayloadType(buffer);
		else {
			return (byte) (RmsService.getInstance().isServiceHost()
					? 2 : 1);
		}
	}

	final void setConfig(String json) {
		this.config = json;
		videoRect = parseVideoRect();
	}

	private Rect parseVideoRect() {
		Rect rect = null;
		if (config != null) {
			try {
				JSONObject jConfig = new JSONObject(config);
				JSONObject videoConfig = null;
				// getJSONObject throws when "video" is missing, and the catch turns that into a
				// null rectangle; {"video":{"width":1280,"height":720}} gives Rect(0, 0, 1280,
				// 720).
				videoConfig = jConfig.getJSONObject("video");
				if (videoConfig != null) {
					int height = videoConfig.getInt("height");
					int width = videoConfig.getInt("width");
					rect = new Rect(0, 0, width, height);
				}
			} catch (JSONException jsonexception) {
				jsonexception.printStackTrace();
			}
		}
		return rect;
	}

	/**
	 * Replaces section sub with obj and returns true when the section is absent, has a different
	 * key count, or lacks a key of obj or holds a different value for it. An equal section leaves
	 * config untouched and returns false, and any exception returns false. Example: section
	 * {"width":1280} with obj {"width":640} returns true and stores obj.
	 */
	final boolean updateConfig(String sub, JSONObject obj) {
		try {
			boolean isChanged = true;
			JSONObject jConfig = new JSONObject(config);
			if (jConfig.has(sub)) {
				JSONObject subObj = jConfig.getJSONObject(sub);
				if (subObj.length() == obj.length()) {
					isChanged = false;
					JSONArray keys = obj.names();
					for (int i = 0; i < keys.length(); i++) {
						String key = keys.getString(i);
						if (subObj.has(key)) {
							Object value = obj.get(key);
							if (!value.equals(subObj.get(key))) {
								logConnection(sub + " : " + key + " changed");
								isChanged = true;
								break;
							}
						} else {
							logConnection(sub + " : " + key + " changed");
							isChanged = true;
							break;
						}
					}

					if (isChanged) {
						jConfig.put(sub, obj);
						logConnection(sub + " : " + subObj.toString() + " => "
								+ obj.toString());
						config = jConfig.toString();
					}
				} else {
					jConfig.put(sub, obj);
					config = jConfig.toString();
				}
			} else {
				jConfig.put(sub, obj);
				config = jConfig.toString();
			}
			return isChanged;
		} catch (Exception e) {
			String exception = Log.getStackTraceString(e);
			Log.e(TAG, "Connection: " + exception);
			return false;
		}
	}

	/**
	 * Returns null when the section is absent; an unparsable config throws JSONException.
	 */
	final JSONObject getConfigSection(String sub) throws JSONException {
		JSONObject object = new JSONObject(config);
		if (!object.has(sub))
			return null;
		JSONObject subObj = object.getJSONObject(sub);
		return subObj;
	}

	final Rect getVideoRect() {
		return videoRect;
	}

	protected final void startWriter() {
		writeQueue = new PriorityBlockingQueue(300);
		writeThread = new WriteThread(this);
		writeThread.start();
	}

	protected final void startReader() {
		readQueue = new LinkedBlockingDeque(300);

		try {
			// 300 buffers of 4096 bytes are allocated up front, so the read loop never allocates.
			for (int i = 0; i < 300; i++)
				readQueue.put(ByteBuffer.allocate(4096));
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
		readThread = new ReadThread(this);
		readThread.start();
	}

	public final void sendNow(Packet msg) {
		// A server always addresses 127; otherwise the packet keeps whatever target was already
		// set on it.
		if (isServer())
			msg.target = 127;

		msg.stamp();
		writeQueue.put(msg);
	}
}
