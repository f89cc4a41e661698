/*
 * Drives RmsService through the session jobs, with the test acting as the other phone over a
 * loopback pair of RtpConnections. startApp starts a ServerReplacement, points the server_port
 * preference at it, creates the service and registers its binder, then starts both RTP ends and
 * configures the peer from the app's status JSON; stop closes them. Each test calls connect to
 * hand appSide to the service as host or viewer, feeds commands through onCommandReceive,
 * handleRmsMessage or peer channels, and polls the main looper with waitFor and waitForActivity.
 * viewRedScreen and peerSketches build the shared peer-side scenarios.
 */
package com.priralio.rms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import nativemedia.ShadowAudioTxChannel;
import nativemedia.ShadowJniContext;
import nativemedia.ShadowLayerTransaction;
import nativemedia.ShadowTouchInputChannel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPowerManager;

import org.robolectric.util.ReflectionHelpers;

import stubs.server.ServerReplacement;

/**
 * J5 to J9: the app is one phone; the test plays the other, whose channels are the same
 * classes on the other end of a loopback connection, and whose commands reach the app as its
 * command channel hands them on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaJobsTest {
	ServerReplacement server;
	Application app;
	RmsService service;
	/**
	 * The two ends of one loopback TCP link: appSide is handed to the service, and peerSide is
	 * where the test writes as the other phone.
	 */
	RtpConnection appSide, peerSide;

	@Before
	public void startApp() throws Exception {
		server = ServerReplacement.start("127.0.0.1", 0, 0);
		app = Install.grantManifestPermissions();
		// The port is stored with commit, which writes synchronously, before the service is
		// created.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("server_port", Integer.toString(server.getPort())).commit();
		service = Robolectric.buildService(RmsService.class).create().get();
		// Without a registered binder, Robolectric's bindService has nothing to deliver;
		// registering onBind's result routes binds of RmsService to this instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RmsService.class),
				service.onBind(new Intent(app, RmsService.class)));
		// A backlog of 1 suffices for the single connection. The try closes only the listener,
		// leaving both accepted and connecting sockets open.
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			peerSide = new RtpConnection(new Socket("127.0.0.1", listener.getLocalPort()));
			appSide = new RtpConnection(listener.accept());
		}
		peerSide.startRtp();
		appSide.startRtp();
		// The peer end is configured from the app's own status JSON, so both ends share one
		// configuration.
		peerSide.setConfig(RmsBase.getStatusJson().toString());
	}

	@After
	public void stop() throws Exception {
		// The RTP ends close before the server stops, after every test whether it passed or not.
		peerSide.close();
		appSide.close();
		server.stop();
	}

	void connect(boolean host) {
		// serviceHost must be set before onConnectionMade; tests pass true where the app shares
		// and false where it views.
		service.serviceHost = host;
		service.onConnectionMade(new ConnectionThread(null) {
			protected Connection getConnection() {
				return appSide;
			}
		});
	}

	/** The other phone shares a screen that is red in its middle; returns the app's viewer. */
	VideoDecoderActivity viewRedScreen() throws Exception {
		connect(false);
		// asked into the session, the app says on its status tick that it has accepted; the sharer then asks it to view
		List<String> heard = new CopyOnWriteArrayList<>();
		MediaChannel peer = Phone.peerCommands(peerSide, heard);
		// idleFor moves the paused looper's clock one second ahead, so the delayed status tick
		// actually runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> heard.contains("ACCEPTED REQ"));
		Phone.peerSends(peer, "VIDEORX REQ", 0);
		Intent started = waitForActivity(VideoDecoderActivity.class);
		// setup takes the viewer through create, start and resume, so its surface exists before
		// frames arrive.
		VideoDecoderActivity viewer = Robolectric.buildActivity(VideoDecoderActivity.class, started).setup().get();
		// the other phone's screen is square
		VideoTxChannel tx = (VideoTxChannel) MediaChannel.createChannel(peerSide, "VIDEORX", false);
		tx.height = tx.width;
		// A full-size red view in a plain activity is the screen being shared; the wait accepts
		// the first decoded frame whose pixel at (160, 160) is red.
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		View red = new View(screen);
		red.setBackgroundColor(Color.RED);
		screen.setContentView(red);
		waitFor(() -> viewer.lastBitmap != null && viewer.getDestRect() != null
				&& viewer.lastBitmap.getPixel(160, 160) == Color.RED);
		return viewer;
	}

	@Test
	public void j5SharedScreenShowsOnViewerFitFillAndDimmed() throws Exception {
		VideoDecoderActivity viewer = viewRedScreen();
		View surface = viewer.findViewById(R.id.surface);
		assertEquals(View.VISIBLE, surface.getVisibility());
		// In fit mode the square frame keeps its ratio, so the destination is narrower or shorter
		// than the surface; setDestinationRatio(false) must make it match both dimensions.
		assertTrue(viewer.getDestRect().width() < surface.getWidth() || viewer.getDestRect().height() < surface.getHeight());
		service.setDestinationRatio(false);
		waitFor(() -> viewer.getDestRect() != null && viewer.getDestRect().width() == surface.getWidth()
				&& viewer.getDestRect().height() == surface.getHeight());

		// the sharer pauses, then resumes
		service.onCommandReceive("PAUSE 1", (byte) 1);
		waitFor(() -> viewer.findViewById(R.id.dimmingLayer).getVisibility() == View.VISIBLE);
		service.onCommandReceive("RESUME", (byte) 1);
		waitFor(() -> viewer.findViewById(R.id.dimmingLayer).getVisibility() == View.GONE);
	}

	@Test
	public void j5ShareStoppedInItsStartDelayOrWhilePausedEndsWithoutWaitingOut() throws Exception {
		// Closed right after creation, inside its start delay, close must return in under two
		// seconds.
		VideoTxChannel starting = (VideoTxChannel) MediaChannel.createChannel(peerSide, "VIDEORX", false);
		long start = System.currentTimeMillis();
		starting.close();
		assertTrue(System.currentTimeMillis() - start < 2000);

		Robolectric.buildActivity(Activity.class).setup();
		// The second channel is closed only once its encode thread sits in WAITING after pause, so
		// close must end a waiting thread, again within two seconds.
		VideoTxChannel paused = (VideoTxChannel) MediaChannel.createChannel(peerSide, "VIDEORX", false);
		paused.pause();
		waitFor(() -> paused.encodeThread.getState() == Thread.State.WAITING);
		start = System.currentTimeMillis();
		paused.close();
		assertTrue(System.currentTimeMillis() - start < 2000);
	}

	@Test
	public void j6SoundIsPlayedOnViewerVolumeFollowsAndPlayingIsAnswered() throws Exception {
		connect(false);
		ShadowJniContext.setAudioHookAvailable(true);
		AtomicInteger played = new AtomicInteger();
		// The listener sums the bytes written to audio tracks; the wait passes only after more
		// than 48000 bytes have been played.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
		service.onCommandReceive("AUDIORX REQ", (byte) 1);
		waitFor(() -> service.isChannelConnected("AUDIORX"));
		MediaChannel.createChannel(peerSide, "AUDIORX", false);
		waitFor(() -> played.get() > 48000);

		service.onCommandReceive("VOLUME 7", (byte) 1);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The music stream must end at exactly 7 after the VOLUME 7 command.
		waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 7);

		ShadowAudioTxChannel.setAudioPlaying(true);
		// The answer goes out as a broadcast; the last one sent must carry the playing state as
		// JSON in its data extra.
		service.handleRmsMessage("CHECK|AUDIOSTATE|");
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("{\"playing\":true}", sent.get(sent.size() - 1).getStringExtra("data"));
	}

	@Test
	public void j7ViewerTapsAndSoftKeysAreInjectedOnSharerUntilStopped() throws Exception {
		VideoDecoderActivity viewer = viewRedScreen();
		// The first click asks for control; the peer then opens its INPUTRX end and the app
		// receives the acceptance.
		viewer.findViewById(R.id.inputControl_uwa).performClick();
		MediaChannel.createChannel(peerSide, "INPUTRX", true);
		service.onCommandReceive("INPUTRX ACCEPT", (byte) 1);
		waitFor(() -> service.getKeyEventSender() != null);
		// the answer reaches the viewer: its soft keys show
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.softkey_back_uwa).getVisibility());

		long now = SystemClock.uptimeMillis();
		android.graphics.Rect dest = viewer.getDestRect();
		// A down and an up at the centre of the destination rectangle; the first injected event
		// must be the down, at about (160, 235) on the sharer.
		viewer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, dest.centerX(), dest.centerY(), 0));
		viewer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, dest.centerX(), dest.centerY(), 0));
		viewer.findViewById(R.id.softkey_back_uwa).performClick();
		viewer.findViewById(R.id.softkey_home_uwa).performClick();
		viewer.findViewById(R.id.softkey_menu_uwa).performClick();
		// Eight injected events are expected: the tap's down and up, then a down and an up for
		// each of the three soft keys.
		waitFor(() -> ShadowTouchInputChannel.getInjectedEvents().size() == 8);
		List<InputEvent> injected = ShadowTouchInputChannel.getInjectedEvents();
		MotionEvent tap = (MotionEvent) injected.get(0);
		assertEquals(MotionEvent.ACTION_DOWN, tap.getAction());
		assertEquals(160, tap.getX(), 1);
		assertEquals(235, tap.getY(), 1);
		int[] keys = {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_HOME,
				KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_MENU};
		for (int i = 0; i < 6; i++) {
			assertEquals(keys[i], ((KeyEvent) injected.get(2 + i)).getKeyCode());
			// i % 2 alternates ACTION_DOWN (0) and ACTION_UP (1), so each key must be pressed
			// before it is released.
			assertEquals(i % 2, ((KeyEvent) injected.get(2 + i)).getAction());
		}

		viewer.findViewById(R.id.inputControl_uwa).performClick();
		assertNull(service.getKeyEventSender());
		// control given back: the keys hide, and a new tap asks again
		assertEquals(View.GONE, viewer.findViewById(R.id.softkey_back_uwa).getVisibility());
		// Clearing requestedChannel first means the assertion below sees only the value set by the
		// new tap.
		service.requestedChannel = null;
		viewer.findViewById(R.id.inputControl_uwa).performClick();
		assertEquals("INPUTRX", service.requestedChannel);
	}

	@Test
	public void j7SharerAcceptsControlInItsDialogAndItsMarkerFollowsTheTap() throws Exception {
		connect(true);
		service.onCommandReceive("INPUTRX REQ", (byte) 1);
		// The service starts RmsAlertDialog with an intent; building the activity from that intent
		// is what shows the question.
		ActivityController<RmsAlertDialog> dialog = Robolectric.buildActivity(RmsAlertDialog.class, waitForActivity(RmsAlertDialog.class)).setup();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(SessionEvent.CHANNEL_ACCEPT, service.getAlertDialogType());
		// the screen turned off and on twice: the prompt's wake lock is released when it ends
		dialog.pause().resume();
		// The lock taken between the two pause and resume cycles must no longer be held once the
		// dialog is accepted and destroyed.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		dialog.pause().resume();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		dialog.pause().stop().destroy();
		assertFalse(lock.isHeld());
		waitFor(() -> service.isInputChannelConnected());

		// A one-point sample at a quarter of the width and half the height; the expected (80, 235)
		// is 0.25 × 320 and 0.5 × 470.
		TouchSampleBuffer tap = new TouchSampleBuffer(null);
		tap.count = 1;
		tap.xs[0] = 0.25f;
		tap.ys[0] = 0.5f;
		((KeyEventSender) MediaChannel.createChannel(peerSide, "INPUTRX", false)).sendMultiTouch(tap);
		waitFor(() -> ShadowTouchInputChannel.getInjectedEvents().size() == 1);
		MotionEvent injected = (MotionEvent) ShadowTouchInputChannel.getInjectedEvents().get(0);
		assertEquals(80, injected.getX(), 0.01);
		assertEquals(235, injected.getY(), 0.01);
		// the marker is centred on the tap
		Object marker = service.compatTouchOverlay;
		// The marker's control, width and height are read by reflection; its layer position plus
		// half its size must equal the tap, e.g. 80 = x + width / 2.
		ShadowLayerTransaction.Layer layer = ShadowLayerTransaction.getLayer(ReflectionHelpers.getField(marker, "control"));
		assertTrue(layer.shown);
		assertEquals(80, layer.x + ReflectionHelpers.<Integer>getField(marker, "width") / 2, 0.01);
		assertEquals(235, layer.y + ReflectionHelpers.<Integer>getField(marker, "height") / 2, 0.01);
	}

	/** J8: the sharer starts a sketch; the viewer's opens once its notice is answered and takes 50 strokes, each read buffer handed back. */
	@Test
	public void j8SharersSketchOpensOnTheViewerAndItsStrokesKeepComing() throws Exception {
		viewRedScreen();
		service.onCommandReceive("SKETCH REQ", (byte) 1);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// asked yes or no; nothing opens before the answer
		assertEquals(SessionEvent.CHANNEL_ACCEPT, service.getAlertDialogType());
		// Until the answer, neither the sketch channel nor the UI's sketch flag may be set.
		assertTrue(service.getSketchChannel() == null && !service.ui.sketchActive);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> service.getRmsSketch() != null && service.getRmsSketch().isSketchVisible());
		// The 150 messages cycle through actions 0, 2 and 1 at (.5, .5), forming 50 strokes, so
		// the count the app records must reach 50.
		Object[][] strokes = new Object[150][];
		for (int i = 0; i < strokes.length; i++) {
			strokes[i] = new Object[] { 1, new int[] { 0, 2, 1 }[i % 3], .5f, .5f };
		}
		peerSketches(strokes);
		waitFor(() -> service.trafficStats.current.sketchRx.count == 50);
		// With more than 250 buffers back in appSide's read queue, the read buffers are shown to
		// be returned after use.
		assertTrue(appSide.readQueue.size() > 250);
	}

	/** J8 answered no: the asked phone sends the no back; the asking one waits under the sketch's notice, then is told, and neither opens a sketch. */
	@Test
	public void j8SketchRequestAnsweredNoOpensNoSketchOnEitherPhone() throws Exception {
		connect(true);
		List<String> heard = new CopyOnWriteArrayList<>();
		Phone.peerCommands(peerSide, heard);
		service.onCommandReceive("SKETCH REQ", (byte) 1);
		Robolectric.buildActivity(RmsAlertDialog.class, waitForActivity(RmsAlertDialog.class)).setup();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(SessionEvent.CHANNEL_ACCEPT, service.getAlertDialogType());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The peer must hear the rejection before the app asks for a sketch itself.
		waitFor(() -> heard.contains("SKETCH REJECT"));

		// startSketch makes the app the asker: it must record SKETCH as requested and show the
		// requesting notice.
		service.startSketch();
		assertEquals(SessionEvent.CHANNEL_REQUESTING, service.getAlertDialogType());
		assertEquals("SKETCH", service.getRequestedChannel());
		Activity notice = Robolectric.buildActivity(RmsAlertDialog.class, waitForActivity(RmsAlertDialog.class)).setup().get();
		service.onCommandReceive("SKETCH REJECT", (byte) 1);
		// the notice gives way to the rejected one
		waitFor(() -> notice.isFinishing() && service.getAlertDialogType() == SessionEvent.CHANNEL_REJECTED);
		assertTrue(service.getSketchChannel() == null && !service.ui.sketchActive);
	}

	/** J8 on a P2P link, which names the sender by its role: the inviter's pen change and stroke are drawn as its own, not sent back, over the screen the invite offered. */
	@Test
	public void j8InvitersPenAndStrokeOverP2pAreDrawnAsItsOwnAndNotSentBack() throws Exception {
		// A push connection request whose type list holds "video" makes the invite offer a screen,
		// so the sketch opened later must not need a default background.
		service.onPushMessage(new JSONArray().put("01011112222").put("").put("conn").put("req").put(new JSONObject()
				.put("dstctn", "01022223333").put("dstuuid", "").put("type", new JSONArray().put("video"))).toString());
		connect(false);
		service.onCommandReceive("VIDEORX REQ", (byte) 1);
		service.startSketch();
		service.onCommandReceive("SKETCH ACCEPT", (byte) 1);
		waitFor(() -> service.getSketchChannel() != null);
		assertFalse(service.getRmsSketch().needsDefaultBackground());
		// the eraser [2, type, width, colour, alpha, filled, eraser], then a stroke of [1, action, x, y]
		peerSketches(new Object[] { 2, 0, 1, 1, 1, 1, 1 }, new Object[] { 1, 0, .5f, .5f }, new Object[] { 1, 2, .6f, .6f },
				new Object[] { 1, 1, .7f, .7f });
		// The down, move and up after the pen message make one received stroke.
		waitFor(() -> service.trafficStats.current.sketchRx.count == 1);
		// The sleep and idle give any echo time to go out, so a zero sketchTx count means nothing
		// was sent back.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, service.trafficStats.current.sketchTx.count);
	}

	/** The other phone's sketch channel sends these messages, ints and floats, as TouchChannel writes them. */
	void peerSketches(Object[]... messages) throws Exception {
		// An anonymous MediaChannel of type 1 on peerSide writes each message's values in order,
		// as int or float, into one send buffer.
		MediaChannel peer = new MediaChannel(peerSide) {
			protected short getChannelType() {
				return 1;
			}
		};
		peerSide.addPacketHandler(peer, null, null);
		peer.createQueue(30, 64);
		for (Object[] message : messages) {
			Packet packet = peer.takeSendBuffer();
			for (Object value : message) {
				if (value instanceof Float) {
					packet.buffer.putFloat((Float) value);
				} else {
					packet.buffer.putInt((Integer) value);
				}
			}
			// flip sets the limit to the bytes written and rewinds, so only this message is
			// forwarded.
			packet.buffer.flip();
			peer.forwardBuffer(packet, (byte) 0);
		}
	}

	@Test
	public void j9CameraShareSendsPreviewSwitchesAndZooms() throws Exception {
		Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// Camera 0 faces back and camera 1 faces front, so switchCamera has a second camera to
		// open.
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		connect(true);
		Bitmap[] frame = new Bitmap[1];
		// The latest frame the service hands back is kept in frame[0] for the pixel checks.
		service.setBitmapCallback(bitmap -> frame[0] = bitmap);
		service.requestChannel("CAMERARX");
		MediaChannel.createChannel(peerSide, "CAMERARX", true);
		service.onCommandReceive("CAMERARX ACCEPT", (byte) 1);
		RmsCameraActivity camera = Robolectric.buildActivity(RmsCameraActivity.class,
				waitForActivity(RmsCameraActivity.class)).setup().get();
		int blue = Color.rgb(40, 80, 200), orange = Color.rgb(230, 130, 30);
		// The first frame must be blue at (10, 400) and white at (160, 235); the point 50 px to
		// the right of that must not yet be white.
		waitFor(() -> frame[0] != null && frame[0].getPixel(10, 400) == blue && frame[0].getPixel(160, 235) == Color.WHITE);
		assertNotEquals(Color.WHITE, frame[0].getPixel(160 + 50, 235));

		camera.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// One volume-up press must set the camera's zoom to 10, after which the point 50 px right
		// of centre must turn white.
		assertEquals(10, camera.cameraController.camera.getParameters().getZoom());
		waitFor(() -> frame[0].getPixel(160 + 50, 235) == Color.WHITE);

		camera.cameraController.switchCamera();
		// After the switch, the pixel at (10, 400) must turn orange and camera 1 must be the last
		// one opened.
		waitFor(() -> frame[0].getPixel(10, 400) == orange);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
	}

	/** J9 from a screen share, as the agent swaps: the screen stops, the viewer is asked for the camera, and DELCHANNEL ends the camera. */
	@Test
	public void j9AgentsSwapFromScreenToCameraAsksForTheCameraAndDelChannelEndsIt() throws Exception {
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		// the host stays in its session without a call
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("disable_call_check", true).commit();
		connect(true);
		// Setting sharing lets addChannel("video") ask the peer for VIDEORX.
		service.sharing = true;
		List<String> heard = new CopyOnWriteArrayList<>();
		Phone.peerCommands(peerSide, heard);
		service.addChannel("video");
		waitFor(() -> heard.contains("VIDEORX REQ"));
		service.onCommandReceive("VIDEORX ACCEPT", (byte) 1);
		waitFor(() -> service.isChannelConnected("VIDEOTX"));
		// DELCHANNELTOCHANGE followed by ADDCHANNEL swaps video for camera; two seconds of looper
		// time let the delayed steps run before the peer must hear VIDEOTX STOP and CAMERARX REQ.
		service.handleRmsMessage("SHARE|DELCHANNELTOCHANGE|{\"type\":[\"video\"]}");
		service.handleRmsMessage("SHARE|ADDCHANNEL|{\"type\":[\"camera\"]}");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor(() -> heard.contains("VIDEOTX STOP") && heard.contains("CAMERARX REQ"));
		service.onCommandReceive("CAMERARX ACCEPT", (byte) 1);
		RmsCameraActivity camera = Robolectric.buildActivity(RmsCameraActivity.class,
				waitForActivity(RmsCameraActivity.class)).setup().get();
		// DELCHANNEL for the camera must both tell the peer CAMERATX STOP and finish the camera
		// activity.
		service.handleRmsMessage("SHARE|DELCHANNEL|{\"type\":[\"camera\"]}");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor(() -> heard.contains("CAMERATX STOP") && camera.isFinishing());
	}

	/** J9 on the viewer: the camera opens the viewer once its question is answered yes. */
	@Test
	public void j9CameraAcceptedInItsQuestionOpensTheViewer() throws Exception {
		connect(false);
		service.onCommandReceive("CAMERARX REQ", (byte) 1);
		Robolectric.buildActivity(RmsAlertDialog.class, waitForActivity(RmsAlertDialog.class)).setup();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForActivity(VideoDecoderActivity.class);
	}

	/**
	 * getNextStartedActivity pops each recorded start, so starts of other activities seen while
	 * polling are dropped until the wanted class appears.
	 */
	Intent waitForActivity(Class<?> type) throws Exception {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent().getClassName().equals(type.getName()))
				found[0] = next;
			return found[0] != null;
		});
		return found[0];
	}

	void waitFor(Callable<Boolean> done) throws Exception {
		// Wall-clock time bounds the wait because Robolectric's SystemClock moves only with the
		// looper; a check still false after 15 s fails with "timed out".
		long end = java.time.Instant.now().toEpochMilli() + 15000;
		while (!done.call()) {
			assertTrue("timed out", java.time.Instant.now().toEpochMilli() < end);
			// Each round drains the main looper and sleeps 50 ms, so work posted from background
			// threads can run before done is checked again.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}
}
