/*
 * Builds a simulated phone for screen tests: a server replacement on a free port, the app's
 * service bound to it, and the debug console activity. connect registers a second number B over
 * UDP, plays a call with B through phone-state broadcasts, and clicks a console button until the
 * session is up and the launcher is showing. Other helpers inject what the peer would send
 * (commands, sketch strokes), build the peer's own command channel on a link, and start the
 * activities the app asks for. Almost every step ends by idling the main looper, so later checks
 * see the UI settled.
 */
package com.priralio.rms;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

import stubs.server.ServerReplacement;

/** A phone for the screen tests: the app's service running against the server replacement. */
public final class Phone {
	/**
	 * The other phone's number; connect registers it, makes it the calling party, and enters it as
	 * the number to share with.
	 */
	public static final String B = "01022223333";
	public final ServerReplacement server;
	public final Application app;
	public final RmsService service;

	public RmsService service() {
		return service;
	}
	public RmsActivity console;

	public Phone() throws Exception {
		server = ServerReplacement.start("127.0.0.1", 0, 0);
		app = Install.grantManifestPermissions();
		// The phone's own line number, which the service registers under; the constructor waits
		// for exactly that registration.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("01011112222");
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("server_port", Integer.toString(server.getPort())).putBoolean("relayonlymode", true).commit();
		service = Robolectric.buildService(RmsService.class).create().get();
		// Binding to RmsService then hands back this service's binder, so the activity and the
		// test share one service instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RmsService.class),
				service.onBind(new Intent(app, RmsService.class)));
		waitFor(() -> server.isRegistered("01011112222"));
		// The console is built only after registration, and setup runs its whole lifecycle up to
		// resumed.
		console = Robolectric.buildActivity(RmsActivity.class).setup().get();
		idle();
	}

	public void connect() throws Exception {
		connect(R.id.connect);
	}

	/** The debug console's button asks the registered number B to share; the relay room makes the session. */
	public void connect(int button) throws Exception {
		try (DatagramSocket phoneB = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			// Registration message of B in the server's JSON array form, sent from a throwaway
			// socket that closes once B is registered.
			byte[] reg = ("[\"" + B + "\",\"\",\"reg\",\"req\",{\"pushId\":\"b\",\"netType\":1}]").getBytes("UTF-8");
			phoneB.send(new DatagramPacket(reg, reg.length, InetAddress.getByName("127.0.0.1"), server.getPort()));
			waitFor(() -> server.isRegistered(B));
		}
		// sharing runs during a call with the other phone: without one the host ends the session
		for (String state : new String[] { TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK }) {
			// RINGING and then OFFHOOK with B as the incoming number make the service see a call
			// answered with B.
			app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, state)
					.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, B));
			idle();
		}
		((EditText) console.findViewById(R.id.server_ip)).setText(B);
		console.findViewById(button).performClick();
		// Both the session and the launcher screen must be up before connect returns.
		waitFor(() -> service.isRmsConnected() && service.launcher.isCurrentVisible());
		idle();
	}

	public String channels() {
		return service.channels.keySet().toString();
	}

	/** A command from the peer, as the command channel hands it on. */
	public void peerSays(String command) {
		// The command goes straight to the service's handler with type 1, bypassing the link.
		service.onCommandReceive(command, (byte) 1);
		idle();
	}

	/** The other phone's command channel on its end of a link, the app's own channel class: what it hears goes to heard. */
	public static MediaChannel peerCommands(RtpConnection link, List<String> heard) {
		// Channel type 0 and forwardData decoding UTF-8 make this channel play the peer's command
		// channel.
		MediaChannel channel = new MediaChannel(link) {
			protected short getChannelType() {
				return 0;
			}

			protected void forwardData(ByteBuffer data) {
				heard.add(new String(data.array(), data.position(), data.remaining(), StandardCharsets.UTF_8));
			}
		};
		link.addPacketHandler(channel, null, null);
		// The channel's own queue holds one buffer of 2048 bytes, so peerSends can take only one
		// buffer at a time.
		channel.createQueue(1, 2048);
		return channel;
	}

	/** The other phone sends a command on that channel to an in-room id (0: the relay). */
	public static void peerSends(MediaChannel channel, String command, int target) throws Exception {
		Packet packet = channel.takeSendBuffer();
		packet.buffer.clear();
		// flip makes the buffer's remaining bytes exactly the command's UTF-8 bytes.
		packet.buffer.put(command.getBytes(StandardCharsets.UTF_8)).flip();
		channel.forwardBuffer(packet, (byte) target);
	}

	/** A sketch stroke from the peer at (x, y), in 0..1 of the screen, as the sketch channel reads it off the link. */
	public void peerDraws(float x, float y) throws Exception {
		// Actions 0, 2 and 1 are MotionEvent DOWN, MOVE and UP. The y of each is offset by action
		// x 0.1, so the stroke goes through y, y + 0.2 and y + 0.1.
		for (int action : new int[] { 0, 2, 1 }) {
			// relay frame: a 20-byte header whose byte 17 is the sender's in-room id, then the touch;
			// the channel hands the buffer back to the link's bounded read queue, so a slot is taken
			service.mediaConnection.readQueue.poll();
			// 36 bytes are the 20-byte header plus four 4-byte values; sender id 2 is written at
			// absolute byte 17, which leaves the position at 0.
			ByteBuffer packet = ByteBuffer.allocate(36).put(17, (byte) 2);
			packet.position(20);
			// After the values are written, the position goes back to 20, so the channel reads the
			// touch from its start.
			packet.putInt(1).putInt(action).putFloat(x).putFloat(y + action * 0.1f).position(20);
			service.getSketchChannel().forwardData(packet);
		}
		idle();
	}

	public com.priralio.rms.sketch.SketchController sketch() {
		return service.getRmsSketch();
	}

	public Intent nextActivity() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** Starts the activity the app asked for, as Android would. */
	public Activity startNextActivity() throws Exception {
		Intent intent = nextActivity();
		// The activity class is loaded from the intent's component name, and the intent is passed
		// on, so its extras reach the activity.
		Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().get();
		idle();
		return activity;
	}

	public boolean isConnected() {
		return service.isConnected();
	}

	public void click(int id) {
		console.findViewById(id).performClick();
		idle();
	}

	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public void waitFor(Callable<Boolean> done) throws Exception {
		// A 10-second deadline, with the main looper idled between polls so that posted work can
		// finish.
		long end = java.time.Instant.now().toEpochMilli() + 10000;
		while (!done.call()) {
			assertTrue("timed out", java.time.Instant.now().toEpochMilli() < end);
			idle();
			Thread.sleep(50);
		}
	}

	/** Draws the view to target/name.png, for a look at the screen. */
	public static void picture(View view, String name) throws Exception {
		// Bitmap.createBitmap rejects zero sizes, so a view not yet laid out is drawn to at least
		// 1x1.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target folder has to exist
		// already.
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	public void stop() {
		server.stop();
	}
}
