/*
 * Robolectric tests of the SDK's gamepad input path, using a simulated pad with device id 5 that
 * TestSupport.pad plugs in and out. Key and motion events are dispatched to the Game or Original
 * activity, each of which appends what reaches it to the shared GOT list; expect compares that
 * list and clears it. Game extends GrapeBaseActivity and Original extends
 * GrapeBaseOriginalActivity, so the same presses show how each base class turns buttons into keys
 * or touches. move keeps the last value of all eight axes between calls, so every motion event
 * carries the whole pad state. lifecycle also checks hot-plug toasts, stats reports and the UDP
 * info reply.
 */
package com.talsavia.ptsdk.core;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.talsavia.ptsdk.TestSupport;
import com.talsavia.ptsdk.activity.GrapeBaseActivity;
import com.talsavia.ptsdk.activity.GrapeBaseOriginalActivity;
import com.talsavia.ptsdk.core.common.CoreConstants;
import com.talsavia.ptsdk.core.input2.GamepadDevice;
import com.talsavia.ptsdk.core.input2.KeyMapper;
import com.talsavia.ptsdk.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class GameInputTest {
	/**
	 * The device id of every pad event; launch plugs it in only after the activity is built.
	 */
	static final int PAD = 5;
	/**
	 * Static because Robolectric creates the activities, so they cannot be handed a list.
	 */
	static final List<String> GOT = new ArrayList<>();
	// AxisTracker's order: hat, left stick, right stick, triggers
	static final int[] AXES = { MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y, MotionEvent.AXIS_X, MotionEvent.AXIS_Y,
			MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ, MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER };
	/**
	 * The current value of each axis in AXES order; JUnit's fresh instance per test resets it to
	 * zeros.
	 */
	final float[] axes = new float[8];

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Returns true so each overriding handler reports its event as consumed.
	 */
	static boolean got(String s) {
		GOT.add(s);
		return true;
	}

	/** A game's activity: records the keys and touches that reach it. */
	public static class Game extends GrapeBaseActivity {
		@Override
		public boolean onKeyDown(int code, KeyEvent e) {
			return got("down " + code);
		}

		@Override
		public boolean onKeyUp(int code, KeyEvent e) {
			return got("up " + code);
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			return got("touch " + e.getAction() + " " + (int) e.getX() + "," + (int) e.getY());
		}
	}

	/**
	 * The same recorder on the other base class, for keys only.
	 */
	public static class Original extends GrapeBaseOriginalActivity {
		@Override
		public boolean onKeyDown(int code, KeyEvent e) {
			return got("down " + code);
		}

		@Override
		public boolean onKeyUp(int code, KeyEvent e) {
			return got("up " + code);
		}
	}

	@Before
	public void setUp() {
		TestSupport.delete(TestSupport.UPDATE_DIR);
		GOT.clear();
	}

	@After
	public void unplug() {
		// Runs after every test so the pad never carries over into the next one.
		TestSupport.pad(PAD, false, true);
	}

	static <T extends Activity> T launch(Class<T> type) {
		T a = Robolectric.buildActivity(type).setup().get();
		TestSupport.pad(PAD, true, true);
		return a;
	}

	static boolean key(Activity a, int dev, int code, int action, int repeat) {
		// This KeyEvent constructor sets the deviceId and source, producing a gamepad key from dev
		// with the given repeat count.
		return a.dispatchKeyEvent(new KeyEvent(0, 0, action, code, repeat, 0, dev, 0, 0, InputDevice.SOURCE_GAMEPAD));
	}

	static void press(Activity a, int dev, int code) {
		key(a, dev, code, KeyEvent.ACTION_DOWN, 0);
		key(a, dev, code, KeyEvent.ACTION_UP, 0);
	}

	/** Sets axes from AxisTracker's index i on and sends the gamepad's motion event with all axes. */
	void move(Activity a, int i, float... v) {
		// Only the v.length axes starting at i change, and the rest keep their values; move(g, 4,
		// 0.6f, -0.4f), for example, sets AXIS_Z and AXIS_RZ.
		System.arraycopy(v, 0, axes, i, v.length);
		MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] pc = { new MotionEvent.PointerCoords() };
		for (int j = 0; j < 8; j++) {
			pc[0].setAxisValue(AXES[j], axes[j]);
		}
		// A single pointer with source SOURCE_JOYSTICK and deviceId PAD.
		a.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, pp, pc, 0, 0, 1, 1, PAD, 0,
				InputDevice.SOURCE_JOYSTICK, 0));
	}

	static void expect(String... events) {
		assertEquals(Arrays.asList(events), GOT);
		GOT.clear();
	}

	/** Sends the remote-control info request over UDP: the reply's length, -1 for none. */
	static int info() throws Exception {
		try (DatagramSocket s = new DatagramSocket()) {
			// A 1 s timeout turns a missing reply into the -1 result instead of a hang.
			s.setSoTimeout(1000);
			s.send(new DatagramPacket(new byte[] { 0, 0, 0, 6, 1, 0, 0, 0, 0, 1 }, 10, InetAddress.getLoopbackAddress(), 18899));
			DatagramPacket r = new DatagramPacket(new byte[300], 300);
			s.receive(r);
			return r.getLength();
		} catch (SocketTimeoutException e) {
			return -1;
		}
	}

	@Test
	public void lifecycle() throws Exception {
		StubServer server = TestSupport.startServer(tmp.newFolder());
		TestSupport.pad(PAD, true, false);
		ActivityController<Game> c = Robolectric.buildActivity(Game.class).setup();
		// Creating the activity records it and the screen size; a width of 1920 follows from 960dp
		// at xhdpi's factor of 2.
		assertSame(c.get(), CoreConstants.activity);
		assertEquals("com.talsavia.ptsdk", AppConfig.packageName);
		assertEquals(1920, CoreConstants.screenWidth);
		// The pad was plugged before setup, so it is known as soon as the activity exists.
		assertTrue(KeyMapper.getInstance().isSupportedGamepad(PAD)); // scanned on create
		TestSupport.pad(PAD, false, true);
		assertTrue(TestSupport.idleUntil(() -> "手柄已拔出".equals(ShadowToast.getTextOfLatestToast()), 2000));
		TestSupport.pad(PAD, true, true);
		assertTrue(TestSupport.idleUntil(() -> "新手柄已连接".equals(ShadowToast.getTextOfLatestToast()), 2000));
		String url = "/stats/event?pkg=com.talsavia.ptsdk&event=2&value=";
		// The last two stats events are event 2 with value 0 and then 1, recorded after the unplug
		// and the plug in that order.
		assertTrue(TestSupport.idleUntil(() -> server.stats.size() > 1 && server.stats
				.subList(server.stats.size() - 2, server.stats.size()).equals(Arrays.asList(url + 0, url + 1)), 5000));
		// the info request is answered only while the server is enabled
		assertEquals(210, info());
		c.pause();
		// After pause the request goes unanswered, so info returns -1 once its timeout passes.
		assertEquals(-1, info());
		server.stop();
	}

	@Test
	public void gamepadButtons() {
		Game g = launch(Game.class);
		press(g, PAD, KeyEvent.KEYCODE_BUTTON_A);
		press(g, PAD, KeyEvent.KEYCODE_BUTTON_START);
		assertTrue(key(g, PAD, KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.ACTION_DOWN, 0)); // unbound
		assertTrue(key(g, PAD, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.ACTION_DOWN, 1)); // repeat
		press(g, PAD, KeyEvent.KEYCODE_VOLUME_UP); // left to Android's own handling
		// keys of other devices: BACK stays BACK, the rest are the A button
		press(g, 0, KeyEvent.KEYCODE_BACK);
		press(g, 0, KeyEvent.KEYCODE_DPAD_CENTER);
		// A becomes a tap at 1600,860 (actions 0 then 1), and START becomes ENTER, 66. The unbound
		// Y and the repeated B are consumed without reaching the game.
		expect("touch 0 1600,860", "touch 1 1600,860", "down 66", "up 66", "down 24", "up 24", "down 4", "up 4",
				"touch 0 1600,860", "touch 1 1600,860");
	}

	@Test
	public void menu() throws Exception {
		Game g = launch(Game.class);
		press(g, PAD, KeyEvent.KEYCODE_MENU);
		assertTrue(TestSupport.idleUntil(() -> CoreConstants.menu.isShown(), 2000));
		// The state reads 0 while the menu shows and 1 after it closes.
		assertEquals(0, BindingTable.getInstance().getState());
		press(g, PAD, KeyEvent.KEYCODE_BUTTON_X); // its key is held back while the menu shows
		press(g, PAD, KeyEvent.KEYCODE_BACK);
		assertTrue(TestSupport.idleUntil(() -> !CoreConstants.menu.isShown(), 2000));
		assertEquals(1, BindingTable.getInstance().getState());
		// Key code 2014 from a non-pad device also opens the menu.
		key(g, 0, 2014, KeyEvent.ACTION_DOWN, 0);
		assertTrue(TestSupport.idleUntil(() -> CoreConstants.menu.isShown(), 2000));
		press(g, 0, KeyEvent.KEYCODE_BACK);
		assertTrue(TestSupport.idleUntil(() -> !CoreConstants.menu.isShown(), 2000));
		// No key of this test reaches the game: the menu keys, the held-back X and both BACK
		// presses are all consumed.
		expect();
	}

	@Test
	public void gamepadMotion() {
		Game g = launch(Game.class);
		move(g, 0, 0.47f);
		// Hat X alone: of these values, only the swing to 0.6 presses RIGHT (22), and the later
		// smaller values release it.
		move(g, 0, 0.52f); // moved less than 0.06
		move(g, 0, 0.2f);
		move(g, 0, 0.6f);
		move(g, 0, 0.3f);
		move(g, 0, 0.2f);
		// Hat Y of -1, then 1, then 0 gives UP (19) and then DOWN (20), each released before the
		// next press.
		move(g, 0, 0, -1);
		move(g, 0, 0, 1);
		move(g, 0, 0, 0);
		// Left stick X at -0.6 acts as dpad LEFT (21).
		move(g, 2, -0.6f);
		move(g, 2, 0);
		// The right stick drags a finger from 1500,500: 0.6 and -0.4 move it by +90 and -60 pixels
		// to 1590,440. The change to 0.63 is too small to send anything, and returning to 0,0
		// lifts the finger there.
		move(g, 4, 0.6f, -0.4f);
		move(g, 4, 0.63f, -0.4f);
		move(g, 4, 0, 0);
		// The left trigger yields one tap at 200,200 across these four values.
		move(g, 6, 0.65f);
		move(g, 6, 0.3f);
		move(g, 6, 0.8f);
		move(g, 6, 0.5f);
		// The right trigger at 0.75 taps 1720,200, and the finger lifts when the next move sets it
		// to 0.
		move(g, 6, 0.3f, 0.75f);
		move(g, 7, 0);
		expect("down 22", "up 22", "down 19", "up 19", "down 20", "up 20", "down 21", "up 21", "touch 0 1500,500",
				"touch 2 1590,440", "touch 1 1590,440", "touch 0 200,200", "touch 1 200,200", "touch 0 1720,200",
				"touch 1 1720,200");
	}

	@Test
	public void motionModes() {
		Game g = launch(Game.class);
		BindingTable t = BindingTable.getInstance();
		t.dpadLocked = true;
		// With dpadLocked set, the left stick drags a touch from 320,800 instead of acting as a
		// dpad, moving 90 pixels for 0.6; the hat still gives RIGHT (22).
		move(g, 2, 0.6f);
		move(g, 2, 0);
		move(g, 0, 1);
		move(g, 0, 0);
		t.dpadLocked = false;
		// Inverting mirrors the right stick's offset, so 0.6,-0.4 now reaches 1410,560 instead of
		// 1590,440.
		KeyMapper.getInstance().getDevice(PAD).flags = 1 << GamepadDevice.INVERT_RIGHT_STICK;
		move(g, 4, 0.6f, -0.4f);
		move(g, 4, 0, 0);
		// a key map with the dpad off: the hat sends nothing
		t.load(new ByteArrayInputStream("{\"dpad\":false,\"bindings\":{}}".getBytes()));
		move(g, 0, 1);
		move(g, 0, 0);
		// Turns the dpad back on, because the BindingTable from getInstance is shared with later
		// code.
		t.load(new ByteArrayInputStream("{\"dpad\":true,\"bindings\":{}}".getBytes()));
		expect("touch 0 320,800", "touch 2 410,800", "touch 1 410,800", "down 22", "up 22", "touch 0 1500,500",
				"touch 2 1410,560", "touch 1 1410,560");
	}

	@Test
	public void runAndInputModes() throws Exception {
		Game g = launch(Game.class);
		int n = TestSupport.coreLog().size();
		// With runMode 0, the START press (ENTER, 66) reaches the core's peInjectKey as device -2
		// instead of the activity.
		AppConfig.runMode = 0;
		press(g, PAD, KeyEvent.KEYCODE_BUTTON_START);
		AppConfig.runMode = AppConfig.modeEmu;
		// With inputMode 0, the A press goes to the Instrumentation injector, whose two log lines
		// are awaited below.
		AppConfig.inputMode = 0;
		press(g, PAD, KeyEvent.KEYCODE_BUTTON_A);
		// Both modes are put back before the checks.
		AppConfig.inputMode = AppConfig.modeDirect;
		expect();
		List<String> log = TestSupport.coreLog();
		assertEquals(Arrays.asList("[core] peInjectKey device=-2 key=66 action=0", "[core] peInjectKey device=-2 key=66 action=1"),
				log.subList(n, log.size()));
		assertTrue(TestSupport.idleUntil(() -> ShadowLog.getLogsForTag("PTSDK.InputEventInjector").stream()
				.filter(l -> l.msg.equals("Instrumentation, msg.what=1")).count() == 2, 2000));
	}

	@Test
	public void originalActivity() {
		Original o = launch(Original.class);
		// On the original base class, A reaches the game as its own key code, 96, not as a tap,
		// and its repeat is consumed.
		press(o, PAD, KeyEvent.KEYCODE_BUTTON_A);
		assertTrue(key(o, PAD, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_DOWN, 1));
		press(o, PAD, KeyEvent.KEYCODE_BUTTON_START);
		// the binding's synthesized BACK must reach onKeyDown, not go back to GrapeManager
		press(o, PAD, KeyEvent.KEYCODE_BACK);
		expect("down 96", "up 96", "down 66", "up 66", "down 4", "up 4");
	}
}
