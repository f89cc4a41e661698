/*
 * Tests the media rules against a live service and real loopback sockets: reordering and loss of
 * video packets, the cap on decoded frames waiting in the queue, the fragment sizes for commands
 * over TCP and UDP, the joining of fragments, and the coding of touch and key input. Each test
 * opens its connections through open, so stop can close them after the server replacement started
 * in startService. Video tests write RTP packets straight into onRead, using buffers from the
 * connection's own read pool. The socket tests stand between sender and receiver, so they can read
 * each fragment's header before passing it on. waitFor runs the main looper while a result is
 * still pending.
 */
package com.priralio.rms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import nativemedia.ShadowTouchInputChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.ServerReplacement;

/** The rules the media jobs rest on: packet order and loss, fragments, and the input coding. */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {
	ServerReplacement server;
	Application app;
	InetAddress loopback;
	/**
	 * Every connection opened through open is kept here so stop closes it even when a test fails
	 * midway.
	 */
	List<RtpConnection> connections = new ArrayList<RtpConnection>();

	@Before
	public void startService() throws Exception {
		// Port 0 lets the system pick a free port; that port goes into the server_port preference
		// before the service is created, so the service finds the replacement.
		server = ServerReplacement.start("127.0.0.1", 0, 0);
		app = Install.grantManifestPermissions();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("server_port", Integer.toString(server.getPort())).commit();
		Robolectric.buildService(RmsService.class).create();
		loopback = InetAddress.getByName("127.0.0.1");
	}

	@After
	public void stop() throws Exception {
		for (RtpConnection connection : connections)
			connection.close();
		server.stop();
	}

	RtpConnection open(RtpConnection connection) {
		// startRtp is called before the connection is recorded, so a start that throws leaves
		// nothing for stop to close.
		connection.startRtp();
		connections.add(connection);
		return connection;
	}

	/** A UDP video packet of the given sequence, filled with one byte value, in a buffer of the read pool. */
	ByteBuffer videoPacket(RtpConnection connection, int sequence, boolean last, int length, int fill) throws Exception {
		// take blocks until the pool has a free buffer, so a test that used more packets than the
		// pool holds without returning them would hang here.
		ByteBuffer packet = (ByteBuffer) connection.readQueue.take();
		packet.clear();
		// A 12-byte RTP header: version byte 0x80, the marker bit that ends a frame OR-ed with
		// payload type 96, the 16-bit sequence, then a zero timestamp and a zero source id.
		packet.put((byte) 0x80).put((byte) (96 | (last ? 0x80 : 0))).putShort((short) sequence).putInt(0).putInt(0);
		for (int i = 0; i < length; i++)
			packet.put((byte) fill);
		// The limit ends the packet at its last payload byte, and position 12 skips the header,
		// which is how onRead receives a packet read from the socket.
		packet.limit(packet.position());
		packet.position(12);
		return packet;
	}

	/** A viewer's jitter buffer whose decode thread is stopped, so the frames it queues stay. */
	private static JitterBuffer undecodedJitterBuffer(RtpConnection connection) throws InterruptedException {
		VideoRxChannel channel = new VideoRxChannel(connection);
		// Stopping the decode thread, and joining so it is surely gone, keeps every completed
		// frame in frameQueue for the asserts.
		channel.decodeThread.interrupt();
		channel.decodeThread.join();
		return channel.jitterBuffer;
	}

	@Test
	public void videoPacketsAreReorderedAndAFrameWithALostPacketIsSkipped() throws Exception {
		RtpConnection connection = open(new RtpConnection(new DatagramSocket(0, loopback)));
		JitterBuffer jitter = undecodedJitterBuffer(connection);

		// frame 1 is packets 0 and 1, arriving swapped
		connection.onRead(videoPacket(connection, 1, true, 50, 'b'));
		// Packet 1 ends a frame, but packet 0 is still missing, so the reorderer holds it and no
		// frame is complete yet.
		assertEquals(0, jitter.frameQueue.size());
		connection.onRead(videoPacket(connection, 0, false, 100, 'a'));
		// frame 2 is packets 2 to 4, with 3 lost; frames 3 to 21 are packets 5 to 23
		connection.onRead(videoPacket(connection, 2, false, 100, 'c'));
		// Packet 2 is in order and passes on. Packets 4 to 22, nineteen of them, are held behind
		// the gap at 3, so only frame 1 is queued.
		for (int sequence = 4; sequence < 23; sequence++)
			connection.onRead(videoPacket(connection, sequence, true, 1, sequence));
		assertEquals(1, jitter.frameQueue.size());
		// the twentieth held packet gives packet 3 up as lost
		connection.onRead(videoPacket(connection, 23, true, 1, 23));
		RtpReorderer reorderer = (RtpReorderer) connection.trackHandlers.get((byte) 96);
		// The gap gives exactly one loss, and delivery resumes through the held packets up to 23,
		// so the next expected sequence is 24.
		assertEquals(1, reorderer.lostCount);
		assertEquals(24, reorderer.expectedSequence);
		// packet 3 arriving late is dropped
		connection.onRead(videoPacket(connection, 3, false, 100, 'c'));

		List<Integer> frames = new ArrayList<Integer>(jitter.frameQueue);
		assertEquals(20, frames.size());
		// Frame 1's size is its two packets joined in sequence order: 100 bytes of 'a' and then 50
		// of 'b'.
		assertEquals(150, (int) frames.get(0));
		// 169 bytes are 150 for frame 1 plus one byte for each of the 19 frames from packets 5 to
		// 23; packet 2's bytes do not stay in the ring.
		byte[] ring = Arrays.copyOf(jitter.ringBuffer.array(), 169);
		byte[] expected = new byte[169];
		Arrays.fill(expected, 0, 100, (byte) 'a');
		Arrays.fill(expected, 100, 150, (byte) 'b');
		for (int sequence = 5; sequence < 24; sequence++) {
			// Frame index 1 belongs to packet 5, so packet 4, which closed the broken frame, makes
			// no frame of its own.
			assertEquals(1, (int) frames.get(sequence - 4));
			expected[150 + sequence - 5] = (byte) sequence;
		}
		assertArrayEquals(expected, ring);
		// the skipped frame's 100 bytes are taken back from the ring's count
		assertEquals(169, jitter.bufferedSize);
	}

	@Test
	public void videoSequenceWrapsPastALostPacketAndAFrameFindingTheQueueFullIsDropped() throws Exception {
		RtpConnection connection = open(new RtpConnection(new DatagramSocket(0, loopback)));
		JitterBuffer jitter = undecodedJitterBuffer(connection);
		RtpReorderer reorderer = (RtpReorderer) connection.trackHandlers.get((byte) 96);
		// packet 65534 is lost; 65535 and 0 to 18 are held, and the twentieth gives 65534 up
		reorderer.expectedSequence = jitter.expectedSeq = 65534;
		// The loop runs from 65535 to 65554, and the mask turns the values past 65535 into 0 to
		// 18, so twenty packets are held behind 65534.
		for (int sequence = 65535; sequence <= 65536 + 18; sequence++)
			connection.onRead(videoPacket(connection, sequence & 0xFFFF, true, 1, 0));
		assertEquals(1, reorderer.lostCount);
		assertEquals(19, reorderer.expectedSequence);
		// Only 0 to 18 become frames: the frame that 65535 closes holds the lost packet and is
		// skipped, as packet 4's frame is above.
		assertEquals(19, jitter.frameQueue.size());
		// the decoder falls behind: 100 frames wait, and the next one is dropped
		for (int sequence = 19; sequence <= 100; sequence++)
			connection.onRead(videoPacket(connection, sequence, true, 1, 0));
		// Packets 19 to 100 add 82 frames to the 19 already queued, which makes 101, so the last
		// one meets a queue of 100 and is dropped.
		assertEquals(100, jitter.frameQueue.size());
		assertEquals(100, jitter.bufferedSize);
		// The dropped frame's byte is neither counted in the ring nor left pending.
		assertEquals(0, jitter.pendingFrameBytes);
	}

	@Test
	public void commandsAreSplitAt1200OverTcpAnd1380OverUdpMarkedLastAndJoined() throws Exception {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		char[] zeros = new char[1990];
		Arrays.fill(zeros, '0');
		// With the digit appended the command is 7 + 1990 + 1 = 1998 bytes, too long for one
		// fragment on either transport; the leading zeros still read as the volume that follows
		// them.
		String volume = "VOLUME " + new String(zeros);

		// TCP: 20-byte headers with the payload length at 18
		try (ServerSocket listener = new ServerSocket(0, 2, loopback)) {
			// The sender connects to the listener, but the socket accepted on that side is the
			// tap. A second connection to the same listener becomes the receiver, so the test
			// relays the bytes between them.
			RtpConnection sender = open(new RtpConnection(new Socket(loopback, listener.getLocalPort())));
			Socket tapIn = listener.accept();
			Socket tapOut = new Socket(loopback, listener.getLocalPort());
			RtpConnection receiver = open(new RtpConnection(listener.accept()));
			new CommandChannel(receiver);
			// The receiver's channel must exist before send, so that the relayed fragments have a
			// handler to join them.
			new CommandChannel(sender).send(volume + "7", (byte) 1);
			DataInputStream in = new DataInputStream(tapIn.getInputStream());
			OutputStream out = tapOut.getOutputStream();
			int[][] fragments = new int[2][];
			for (int i = 0; i < 2; i++) {
				byte[] frame = new byte[20 + 1200];
				// Each fragment is read as a 20-byte header followed by exactly the payload length
				// stored in it, so the reader stays aligned at the next fragment.
				in.readFully(frame, 0, 20);
				ByteBuffer header = ByteBuffer.wrap(frame);
				int length = header.getShort(18);
				in.readFully(frame, 20, length);
				// Each record holds the sequence, the marker bit and the payload length; the
				// marker is set only on the fragment that ends the command.
				fragments[i] = new int[] {header.getShort(2), frame[1] & 0x80, length};
				out.write(frame, 0, 20 + length);
			}
			assertArrayEquals(new int[] {0, 0, 1200}, fragments[0]);
			// 1998 bytes split as 1200 + 798: the first fragment is full and the second is marked
			// last.
			assertArrayEquals(new int[] {1, 0x80, 1998 - 1200}, fragments[1]);
			waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 7);
		}

		// UDP: one datagram a fragment after a 12-byte header
		DatagramSocket tap = new DatagramSocket(0, loopback);
		DatagramSocket receiverSocket = new DatagramSocket(0, loopback);
		RtpConnection receiver = open(new RtpConnection(receiverSocket));
		RtpConnection sender = open(new RtpConnection(new DatagramSocket(0, loopback)));
		// The sender's datagrams go to the tap. The tap logs each one and sends it on to the
		// receiver's socket.
		sender.connectTo(tap.getLocalSocketAddress());
		new CommandChannel(receiver);
		new CommandChannel(sender).send(volume + "5", (byte) 1);
		int[][] fragments = new int[2][];
		for (int i = 0; i < 2; i++) {
			DatagramPacket datagram = new DatagramPacket(new byte[4096], 4096);
			tap.receive(datagram);
			ByteBuffer header = ByteBuffer.wrap(datagram.getData());
			// The payload length is the datagram length minus the 12-byte RTP header.
			fragments[i] = new int[] {header.getShort(2), header.get(1) & 0x80, datagram.getLength() - 12};
			datagram.setSocketAddress(receiverSocket.getLocalSocketAddress());
			tap.send(datagram);
		}
		tap.close();
		assertArrayEquals(new int[] {0, 0, 1380}, fragments[0]);
		// Over UDP the same 1998 bytes split as 1380 + 618.
		assertArrayEquals(new int[] {1, 0x80, 1998 - 1380}, fragments[1]);
		waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 5);
	}

	@Test
	public void fragmentsOfAPacketTooLargeForTheBufferAreDroppedUpToItsLastFragment() {
		List<String> packets = new ArrayList<String>();
		// The second constructor argument sets how much the joiner holds; onPacket records each
		// packet it completes.
		RtpDepacketizer joiner = new RtpDepacketizer(0, 40) {
			void onPacket(ByteBuffer data) {
				packets.add(new String(data.array(), data.position(), data.remaining()));
			}
		};
		// a packet of four fragments overflows 40 bytes at its second; the next packet is one fragment
		String[] payloads = {"aaaaaaaaaaaaaaaaaaaa", "bbbbbbbbbbbbbbbbbbbb", "cccccccccccccccccccc", "dd", "ee"};
		for (int i = 0; i < payloads.length; i++) {
			ByteBuffer fragment = ByteBuffer.allocate(32);
			// Fragments 0 to 2 carry no marker, and fragments 3 and 4 are marked, so "dd" ends the
			// oversized packet and "ee" makes a packet on its own.
			fragment.put((byte) 0x80).put((byte) (i >= 3 ? 0x80 : 0)).putShort((short) i).putInt(0).putInt(0).put(payloads[i].getBytes());
			// flip sets the limit after the payload, and position 12 skips the header, as onRead
			// would receive it.
			fragment.flip().position(12);
			joiner.pushData(fragment);
		}
		// Only "ee" comes through: the fragments of the packet that overflowed are discarded up to
		// and including its marked last fragment, rather than being joined with what follows.
		assertEquals(Arrays.asList("ee"), packets);
	}

	@Test
	public void viewerTouchesOfTwoPointersAndALongPressDecodeToTheSameEventsOnTheSharer() throws Exception {
		RtpConnection viewerSide, sharerSide;
		try (ServerSocket listener = new ServerSocket(0, 1, loopback)) {
			viewerSide = open(new RtpConnection(new Socket(loopback, listener.getLocalPort())));
			sharerSide = open(new RtpConnection(listener.accept()));
		}
		new TouchInputChannel(sharerSide);
		KeyEventSender sender = new KeyEventSender(viewerSide);

		TouchSampleBuffer touch = new TouchSampleBuffer(null);
		// The action packs POINTER_DOWN with pointer index 1 in the index bits, and it must come
		// back unchanged on the sharer.
		touch.index = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		touch.count = 2;
		touch.pointerIds[0] = 0;
		touch.pointerIds[1] = 3;
		touch.xs[0] = 0.25f;
		touch.ys[0] = 0.5f;
		touch.xs[1] = 0.75f;
		touch.ys[1] = 1f;
		sender.sendMultiTouch(touch);
		// 128 is KeyEvent.FLAG_LONG_PRESS, so the sharer's key down has to report isLongPress.
		sender.sendKeyEvent(128, KeyEvent.KEYCODE_HOME);

		// One motion event plus the key's down and up make three injected events.
		waitFor(() -> ShadowTouchInputChannel.getInjectedEvents().size() == 3);
		List<InputEvent> injected = ShadowTouchInputChannel.getInjectedEvents();
		MotionEvent event = (MotionEvent) injected.get(0);
		assertEquals(touch.index, event.getAction());
		assertEquals(2, event.getPointerCount());
		assertEquals(3, event.getPointerId(1));
		// ratios of the picture are pixels of the sharer's 320x470 screen
		assertEquals(80, event.getX(0), 0.01);
		// The mapping multiplies each ratio by the screen size: 0.25 x 320 = 80, 0.5 x 470 = 235,
		// 0.75 x 320 = 240 and 1 x 470 = 470.
		assertEquals(235, event.getY(0), 0.01);
		assertEquals(240, event.getX(1), 0.01);
		assertEquals(470, event.getY(1), 0.01);
		KeyEvent down = (KeyEvent) injected.get(1), up = (KeyEvent) injected.get(2);
		assertEquals(KeyEvent.KEYCODE_HOME, down.getKeyCode());
		assertEquals(KeyEvent.ACTION_DOWN, down.getAction());
		assertTrue(down.isLongPress());
		assertEquals(KeyEvent.KEYCODE_HOME, up.getKeyCode());
		assertEquals(KeyEvent.ACTION_UP, up.getAction());
	}

	void waitFor(Callable<Boolean> done) throws Exception {
		// The 15-second deadline fails the test with "timed out" instead of letting it hang when a
		// condition is never met.
		long end = java.time.Instant.now().toEpochMilli() + 15000;
		while (!done.call()) {
			assertTrue("timed out", java.time.Instant.now().toEpochMilli() < end);
			// Idling the main looper runs work that other threads post to it, which some
			// conditions depend on before they can turn true.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}
}
