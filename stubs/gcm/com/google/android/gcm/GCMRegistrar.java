// Stand-in for the Google push client library (GCM), which no package registry serves. Registering
// makes a random id for this phone and keeps a TCP push link open to the server replacement
// (stubs/server) at the app's server address setting (preference "server_address", default
// 127.0.0.1) on the push port, the number of the "server_port" setting (default 32000). The link
// sends "HELLO <id>"; each line the server writes back is one push message, handed to
// GCMIntentService as a RECEIVE intent whose extra "msg" holds the message text.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class GCMRegistrar {
	static final String TAG = "GCMRegistrar";
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_MESSAGE = "msg";
	static final String DEFAULT_SERVER_ADDRESS = "127.0.0.1";
	static final int DEFAULT_PUSH_PORT = 32000;
	static final long DEFAULT_ON_SERVER_LIFESPAN_MS = 7L * 24 * 3600 * 1000;

	private static PushLink link;

	private GCMRegistrar() {
	}

	/**
	 * The push service of this device: a stored id gets its push link, as after a restart.
	 */
	public static void checkDevice(Context context) {
		// The library's checkDevice throws on a device without the Google services; this one never
		// throws and instead reopens the push link for a stored id.
		String regId = getRegistrationId(context);
		if (regId.length() > 0) {
			connect(context, regId);
		}
	}

	/**
	 * Nothing to check: the stand-in delivers straight to GCMIntentService.
	 */
	public static void checkManifest(Context context) {
	}

	public static void register(Context context, String... senderIds) {
		// The library asks the Google service for an id and gets it back later by broadcast; here
		// a random UUID is stored and delivered at once, and senderIds are ignored.
		String regId = UUID.randomUUID().toString();
		prefs(context).edit().putString("regId", regId).commit();
		connect(context, regId);
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.putExtra("registration_id", regId);
		deliver(context, intent);
	}

	public static void unregister(Context context) {
		String regId = getRegistrationId(context);
		prefs(context).edit().remove("regId").commit();
		disconnect();
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.putExtra("unregistered", regId);
		deliver(context, intent);
	}

	public static String getRegistrationId(Context context) {
		// The library also returns an empty id once the app's version has changed since
		// registration; this stub returns the stored id as it is.
		return prefs(context).getString("regId", "");
	}

	public static boolean isRegistered(Context context) {
		return getRegistrationId(context).length() > 0;
	}

	public static long getRegisterOnServerLifespan(Context context) {
		return prefs(context).getLong("onServerLifeSpan", DEFAULT_ON_SERVER_LIFESPAN_MS);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		long expirationTime = System.currentTimeMillis() + getRegisterOnServerLifespan(context);
		prefs(context).edit().putBoolean("onServer", flag).putLong("onServerExpirationTime", expirationTime).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}

	private static void deliver(Context context, Intent intent) {
		new GCMBroadcastReceiver().onReceive(context, intent);
	}

	private static synchronized void connect(Context context, String regId) {
		if (link != null && link.regId.equals(regId) && link.isAlive()) {
			return;
		}
		disconnect();
		link = new PushLink(context.getApplicationContext(), regId);
		link.start();
	}

	private static synchronized void disconnect() {
		if (link != null) {
			link.close();
			link = null;
		}
	}

	/**
	 * Keeps the push link open, reconnecting every 3 s while it is the current one.
	 */
	static final class PushLink extends Thread {
		final Context context;
		final String regId;
		volatile boolean closed = false;
		volatile Socket socket;

		PushLink(Context context, String regId) {
			super("GCM push link");
			setDaemon(true);
			this.context = context;
			this.regId = regId;
		}

		@Override
		public void run() {
			while (!closed) {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
				String host = settings.getString("server_address", DEFAULT_SERVER_ADDRESS);
				int port = DEFAULT_PUSH_PORT;
				try {
					port = Integer.parseInt(settings.getString("server_port", Integer.toString(DEFAULT_PUSH_PORT)));
					socket = new Socket();
					socket.connect(new InetSocketAddress(host, port), 10000);
					OutputStream out = socket.getOutputStream();
					out.write(("HELLO " + regId + "\n").getBytes(StandardCharsets.UTF_8));
					out.flush();
					Log.i(TAG, "push link up: " + host + ":" + port);
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
					String line;
					while ((line = in.readLine()) != null) {
						Log.d(TAG, "push: " + line);
						Intent intent = new Intent(ACTION_RECEIVE);
						intent.putExtra(EXTRA_MESSAGE, line);
						deliver(context, intent);
					}
				} catch (IOException | RuntimeException e) {
					if (!closed) {
						Log.w(TAG, "push link to " + host + ":" + port + ": " + e);
					}
				}
				close(socket);
				if (!closed) {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}

		void close() {
			closed = true;
			close(socket);
			interrupt();
		}

		private static void close(Socket s) {
			try {
				if (s != null) {
					s.close();
				}
			} catch (IOException e) {
			}
		}
	}
}
