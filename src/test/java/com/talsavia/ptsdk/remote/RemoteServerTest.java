/*
 * Runs the remote-control server of RcManager over real loopback sockets on port 18899. TCP
 * carries a phone's input frames and heartbeats, and UDP carries info queries and commands. Game
 * turns each key and touch event into a short string of code or position, action and device id, so
 * a test can compare the whole event list at once. setUp builds a fresh activity on a 960x540 dp
 * television screen and empties the client list of the singleton, so each test starts with no
 * phones. A frame from the frame helper is an 11-byte header plus its payload, as the heartbeat
 * echo and the 23-byte taps show.
 */
package com.talsavia.ptsdk.remote;

import static com.talsavia.ptsdk.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.talsavia.ptsdk.activity.GrapeBaseActivity;
import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.core.input2.SocketDevice;
import com.talsavia.ptsdk.emu.PEInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.*;
import java.nio.ByteBuffer;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class RemoteServerTest {
	/**
	 * Key events are logged as "key code action device" and touches as "x,y action device", with
	 * the coordinates cut to ints.
	 */
	public static class Game extends GrapeBaseActivity {
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());

		@Override
		public boolean dispatchKeyEvent(KeyEvent e) {
			events.add("key " + e.getKeyCode() + " " + e.getAction() + " " + e.getDeviceId());
			return super.dispatchKeyEvent(e);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent e) {
			events.add((int) e.getX() + "," + (int) e.getY() + " " + e.getAction() + " " + e.getDeviceId());
			return super.dispatchTouchEvent(e);
		}
	}

	/**
	 * Kept so infoAndHeartbeat can pause and resume the activity.
	 */
	ActivityController<Game> controller;
	Game game;
	RcManager rc;

	@Before
	public void setUp() {
		delete(UPDATE_DIR);
		controller = Robolectric.buildActivity(Game.class).setup();
		game = controller.get();
		rc = RcManager.getInstance();
		// RcManager is a singleton, so phones left over from an earlier test are cleared here.
		rc.clients.clear();
	}

	Socket phone() throws Exception {
		Socket s = new Socket("127.0.0.1", 18899);
		// The read timeout makes a missing reply fail the test instead of hanging it.
		s.setSoTimeout(5000);
		toast("新客户端(/127.0.0.1) 已连接");
		return s;
	}

	/**
	 * A 23-byte frame holding x, y and a trailing 0 after the header. The expected events show it
	 * dispatched as a touch from device 300.
	 */
	static ByteBuffer tap(int x, int y) {
		return frame(2, 3, 1, 12).putInt(x).putInt(y).putInt(0);
	}

	static void send(Socket s, ByteBuffer... bs) throws IOException {
		for (ByteBuffer b : bs)
			s.getOutputStream().write(b.array());
	}

	static void send(DatagramSocket s, ByteBuffer b) throws IOException {
		// Datagrams go to the same port number that the TCP server uses.
		s.send(new DatagramPacket(b.array(), b.capacity(), new InetSocketAddress("127.0.0.1", 18899)));
	}

	@Test
	public void phoneConnects() throws Exception {
		int mark = coreLog().size();
		PEInterface.getInstance().startListenDeviceStat();
		phone();
		// A connected phone becomes a SocketDevice with device id -1, and the listener reports
		// that id to the core.
		assertEquals(-1, ((SocketDevice) rc.clients.get(0)).deviceId);
		assertEquals(Arrays.asList("[core] peSetGamepadStat ids=[-1]"), coreLog().subList(mark, coreLog().size()));
	}

	@Test
	public void controlsReachTheActivity() throws Exception {
		Socket s = phone();
		send(s, frame(2, 2, 1, 8).putInt(108).putInt(0), frame(2, 2, 2, 12).putInt(241).putFloat(0.5f).putFloat(-1),
				tap(640, 360),
				frame(2, 3, 2, 26).put((byte) 0).put((byte) 2).putInt(0).putInt(100).putInt(200).putInt(1).putInt(300).putInt(400),
				frame(2, 3, 2, 2).put((byte) 0).put((byte) 0), // no points: ignored
				frame(2, 4, 1, 8).putInt(10).putInt(-20), frame(2, 4, 2, 8).putInt(250).putInt(0),
				frame(2, 4, 2, 8).putInt(250).putInt(1));
		// The seven non-empty frames give eight events. The tap arrives unchanged at 640,360 from
		// device 300, and the last two frames give a down and then an up at 970,520.
		assertTrue(idleUntil(() -> game.events.size() == 8, 5000));
		assertEquals(Arrays.asList("key 66 0 -2", "320,800 0 0", "395,650 2 0", "640,360 0 300", "100,200 0 -1",
				"300,400 0 0", "970,520 0 0", "970,520 1 0"), game.events);
		shadowOf(Looper.getMainLooper()).idle();
		// The overlay places its first two indicators at the two multi-touch points, and the first
		// is visible (0 is View.VISIBLE).
		ClientView[] v = TouchOverlay.getInstance().indicators;
		assertEquals(Arrays.asList(0, 100, 200, 300, 400), Arrays.asList(v[0].imageView.getVisibility(),
				v[0].layoutParams.x, v[0].layoutParams.y, v[1].layoutParams.x, v[1].layoutParams.y));
	}

	@Test
	public void infoAndHeartbeat() throws Exception {
		Socket s = phone();
		DatagramSocket udp = new DatagramSocket();
		udp.setSoTimeout(500);
		send(udp, frame(1, 1, 0, 0));
		DatagramPacket p = new DatagramPacket(new byte[256], 256);
		udp.receive(p);
		byte[] b = p.getData();
		// The reply is 210 bytes, and its first int, 206, is the length of the rest: 210 minus the
		// 4 bytes of that int.
		assertEquals(210, p.getLength());
		assertEquals(206, ByteBuffer.wrap(b).getInt());
		// type, sub-type, then host, app name and package at 18, 82, 146
		assertEquals("1 3 TestHostName PTSDK com.talsavia.ptsdk", b[4] + " " + b[9] + " " + new String(b, 18, 12) + " "
				+ new String(b, 82, 5) + " " + new String(b, 146, 18));
		// With info disabled the server sends nothing, so receive times out after the 500 ms set
		// above. The finally block restores the flag so a failure cannot leave it off for later
		// tests.
		AppConfig.infoEnabled = false;
		send(udp, frame(1, 1, 0, 0));
		try {
			udp.receive(p);
			fail("answered with info disabled");
		} catch (SocketTimeoutException expected) {
		} finally {
			AppConfig.infoEnabled = true;
		}
		SocketDevice c = (SocketDevice) rc.clients.get(0);
		c.timeout = 3000;
		// a heartbeat refreshes the timeout (3000 outlives a tick of 2 s) and is echoed
		send(s, frame(1, 2, 0, 0));
		// The echo is the same 11-byte heartbeat frame.
		assertArrayEquals(frame(1, 2, 0, 0).array(), s.getInputStream().readNBytes(11));
		assertTrue(c.timeout > 3000);
		// A zero timeout makes the server drop the client, which the disconnect message and the
		// empty client list confirm.
		c.timeout = 0;
		toast("客户端 [/127.0.0.1] 已断开");
		assertTrue(rc.clients.isEmpty());
		// paused with no phones: the heartbeat stops the server and frees the port; resuming starts it again
		controller.pause();
		// Waits until the private server field is null. Binding the port afterwards proves it was
		// released, and a new phone after resume proves the server is back.
		assertTrue(idleUntil(() -> ReflectionHelpers.getField(rc, "server") == null, 5000));
		new ServerSocket(18899).close();
		controller.resume();
		phone();
	}

	@Test
	public void commands() throws Exception {
		// An ephemeral local port acts as the phone's own listener; pointing phonePort at it makes
		// the handshake's connect-back arrive here.
		ServerSocket back = new ServerSocket(0);
		back.setSoTimeout(5000);
		RcManager.phonePort = back.getLocalPort();
		DatagramSocket udp = new DatagramSocket();
		send(udp, frame(3, 1, 0, 0));
		Socket s = back.accept(); // the handshake connects back to the phone
		toast("新客户端(/127.0.0.1) 已连接");
		send(udp, frame(3, 2, 0, 0));
		// With no file in the update folder, the reply is 10 bytes with a length field of 6. Once
		// m.z holds "abc", it grows to 13 bytes with length 9, and the extra 3 bytes are the file.
		// Each reply comes on a new connection that is read until closed.
		assertArrayEquals(new byte[] { 0, 0, 0, 6, 3, 0, 0, 0, 0, 2 }, back.accept().getInputStream().readAllBytes());
		write(new File(UPDATE_DIR, "m.z"), "abc");
		send(udp, frame(3, 2, 0, 0));
		assertArrayEquals(new byte[] { 0, 0, 0, 9, 3, 0, 0, 0, 0, 2, 'a', 'b', 'c' }, back.accept().getInputStream().readAllBytes());
		send(udp, frame(3, 3, 0, 0));
		toast("客户端 [/127.0.0.1] 已断开");
		assertTrue(rc.clients.isEmpty());
		// End of stream: the server closed its connection back to the phone when it dropped the
		// client.
		assertEquals(-1, s.getInputStream().read());
		// a second disconnect and input, from no client now, are ignored
		send(udp, frame(3, 3, 0, 0));
		send(udp, tap(1, 2));
		// Frame 3/4 makes the activity finish.
		send(udp, frame(3, 4, 0, 0));
		assertTrue(idleUntil(() -> game.isFinishing(), 5000));
	}

	@Test
	public void framing() throws Exception {
		Socket s = phone();
		// two frames, the second split across writes
		byte[] two = ByteBuffer.allocate(46).put(tap(1, 2).array()).put(tap(3, 4).array()).array();
		s.getOutputStream().write(Arrays.copyOf(two, 30));
		Thread.sleep(200);
		s.getOutputStream().write(Arrays.copyOfRange(two, 30, 46));
		// a length past the buffer is discarded; the next frame still arrives
		send(s, ByteBuffer.allocate(8).putInt(0x10000));
		Thread.sleep(200);
		send(s, tap(5, 6));
		assertTrue(idleUntil(() -> game.events.size() == 3, 5000));
		assertEquals(Arrays.asList("1,2 0 300", "3,4 0 300", "5,6 0 300"), game.events);
		// 1000 frames, more than the buffer holds, in writes that end inside a frame
		ByteBuffer many = ByteBuffer.allocate(23000);
		for (int i = 0; i < 1000; i++)
			many.put(tap(i, 0).array());
		for (int at = 0; at < 23000; at += 1000) {
			s.getOutputStream().write(many.array(), at, 1000);
			Thread.sleep(20);
		}
		assertTrue(idleUntil(() -> game.events.size() == 1003, 10000));
		assertEquals("999,0 0 300", game.events.get(1002));
	}
}
