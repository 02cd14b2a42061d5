/*
 * Tests PEInterface by reading the lines the core log gains during each test. setUp builds a fresh
 * Game activity, forces emulator run mode and records the log size in mark, so calls() returns
 * only the core calls made by that test. Phones are TCP clients on port 18899 that send key,
 * motion and disconnect frames, and pads come and go through the pad helper. The checks cover the
 * emulator type chosen for each package, where remote input goes, the device-id lists sent to the
 * core, the back and start keys, and gamepad key mapping.
 */
package com.talsavia.ptsdk.emu;

import static android.view.KeyEvent.*;
import static com.talsavia.ptsdk.TestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.Process;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.talsavia.ptsdk.activity.GrapeBaseActivity;
import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.core.common.CoreConstants;
import com.talsavia.ptsdk.core.input2.KeyMapper;
import com.talsavia.ptsdk.remote.RcManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.IOException;
import java.net.Socket;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class EmuInterfaceTest {
	/**
	 * Records every key and generic motion event before the base activity gets it, so a test can
	 * check whether remote input reached the activity.
	 */
	public static class Game extends GrapeBaseActivity {
		final List<InputEvent> events = Collections.synchronizedList(new ArrayList<InputEvent>());

		@Override
		public boolean dispatchKeyEvent(KeyEvent e) {
			events.add(e);
			return super.dispatchKeyEvent(e);
		}

		@Override
		public boolean dispatchGenericMotionEvent(MotionEvent e) {
			events.add(e);
			return super.dispatchGenericMotionEvent(e);
		}
	}

	/**
	 * Log size when this class starts, so coreLoadedWithEmuType can find the first core call made
	 * after that point.
	 */
	static int start;
	Game game;
	PEInterface pe;
	/**
	 * Log size at the end of setUp; calls() starts here.
	 */
	int mark;

	@BeforeClass
	public static void first() throws IOException {
		start = coreLog().size();
	}

	@Before
	public void setUp() throws IOException {
		delete(UPDATE_DIR);
		game = Robolectric.buildActivity(Game.class).setup().get();
		// Reset on every setUp because nonEmuModeSendsRemoteInputToCore sets this static to 0,
		// which would otherwise carry into later tests.
		AppConfig.runMode = AppConfig.modeEmu;
		pe = PEInterface.getInstance();
		// Taken after the activity is built and getInstance is called, so the core calls they make
		// are left out of calls().
		mark = coreLog().size();
	}

	/**
	 * Returns a view of the log from mark to its current end. The IOException becomes an
	 * AssertionError so this can be called inside an idleUntil condition.
	 */
	List<String> calls() {
		try {
			List<String> log = coreLog();
			return log.subList(mark, log.size());
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	static Socket phone() throws Exception {
		Socket s = new Socket("127.0.0.1", 18899);
		toast("新客户端(/127.0.0.1) 已连接");
		return s;
	}

	static void hangUp(Socket s) throws Exception {
		// The 3/3 frame with no payload is the command RemoteServerTest sends over UDP to drop a
		// client.
		s.getOutputStream().write(frame(3, 3, 0, 0).array());
		toast("客户端 [/127.0.0.1] 已断开");
	}

	@Test
	public void coreLoadedWithEmuType() throws Exception {
		// the first getInstance, from the first game activity of this JVM
		assertEquals("[core] peSetEmuType type=0", coreLog().get(start));
		// Each package name picks the emulator type that a new PEInterface logs:
		// com.talsavia.emu2.a gives 1, com.talsavia.emu2nes.a gives 2 and com.talsavia.emu2 gives
		// 0.
		for (String pkg : new String[] { "com.talsavia.emu2.a", "com.talsavia.emu2nes.a", "com.talsavia.emu2" }) {
			AppConfig.packageName = pkg;
			// Built directly so each constructor logs its type. The final assertSame shows this
			// does not replace the instance that getInstance returns.
			new PEInterface();
		}
		AppConfig.packageName = "com.talsavia.ptsdk";
		assertEquals(asList("[core] peSetEmuType type=1", "[core] peSetEmuType type=2", "[core] peSetEmuType type=0"), calls());
		assertSame(pe, PEInterface.getInstance());
	}

	@Test
	public void nonEmuModeSendsRemoteInputToCore() throws Exception {
		Socket s = phone();
		// Run mode is changed after connecting. The key frame (key 108, action 0) and the motion
		// frame (source 241, x 0.5, y -0.25) then reach the core as device -1, and the activity
		// gets no events.
		AppConfig.runMode = 0;
		s.getOutputStream().write(frame(2, 2, 1, 8).putInt(108).putInt(0).array());
		s.getOutputStream().write(frame(2, 2, 2, 12).putInt(241).putFloat(0.5f).putFloat(-0.25f).array());
		assertTrue(idleUntil(() -> calls().size() == 2, 5000));
		assertEquals(asList("[core] peInjectKey device=-1 key=108 action=0",
				"[core] peInjectMotion device=-1 source=241 x=0.50 y=-0.25"), calls());
		assertEquals(0, game.events.size());
		hangUp(s);
	}

	@Test
	public void deviceStateToCore() throws Exception {
		// From here each device change logs the full id list. The phone's connect gives [-1] and
		// its hang-up gives []. Pad 5 gives [5], pad 7 appears at the forced scan as [5,7], and
		// the second phone gives [5,7,-1].
		pe.startListenDeviceStat();
		hangUp(phone()); // leaves no devices: an empty list
		pad(5, true, true);
		pad(7, true, false);
		pe.forceScanGamepad();
		Socket s = phone();
		pe.stopListenDeviceStat(); // no calls after this
		pad(7, false, true);
		hangUp(s);
		// Once the last phone leaves, the client id list is null, not empty.
		assertNull(RcManager.getInstance().getClientIds());
		assertEquals(asList("[core] peSetGamepadStat ids=[-1]", "[core] peSetGamepadStat ids=[]", "[core] peSetGamepadStat ids=[5]",
				"[core] peSetGamepadStat ids=[5,7]", "[core] peSetGamepadStat ids=[5,7,-1]"), calls());
	}

	/**
	 * Presses BACK down, runs the main looper so the dialog shows, and checks its message and both
	 * button labels before returning it.
	 */
	AlertDialog quitDialog() {
		pe.onFuncKeyPressed(KEYCODE_BACK, ACTION_DOWN);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals("确定退出? 是 否", shadowOf(d).getMessage() + " " + d.getButton(AlertDialog.BUTTON_POSITIVE).getText()
				+ " " + d.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		return d;
	}

	@Test
	public void funcKeysAndGamepadQueries() throws Exception {
		// START down and BACK up open the menu with no quit dialog; only the BACK down in
		// quitDialog brings one up.
		pe.onFuncKeyPressed(KEYCODE_BUTTON_START, ACTION_DOWN);
		pe.onFuncKeyPressed(KEYCODE_BACK, ACTION_UP);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(CoreConstants.menu.isShown());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		AlertDialog no = quitDialog();
		no.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(no.isShowing() || ShadowProcess.wasKilled(Process.myPid()));
		AlertDialog yes = quitDialog();
		// A second BACK press creates a new dialog rather than showing the first one again.
		assertNotSame(no, yes);
		yes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric's ShadowProcess records the kill instead of ending the JVM, so the test can
		// go on.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		pe.setRomFile("/sdcard/roms/a.nes");
		assertEquals(asList("[core] peSetRomFile file=/sdcard/roms/a.nes"), calls());
		pad(5, true, false);
		pe.forceScanGamepad();
		// After the scan, pad 5 is supported and maps BUTTON_A to itself. KEYCODE_A on pad 5, and
		// any key on unknown pad 9, map to -1.
		assertEquals(asList(true, false, KEYCODE_BUTTON_A, -1, -1), asList(pe.isSupportedGamepad(5), pe.isSupportedGamepad(9),
				pe.mapKey(5, KEYCODE_BUTTON_A, 0), pe.mapKey(5, KEYCODE_A, 0), pe.mapKey(9, KEYCODE_BUTTON_A, 0)));
	}
}
