/*
 * Drives PTMainActivity through Robolectric on a television-sized screen, against the stub server.
 * The tests cover the loading screen, the time-out of the update check, the menu's focus and
 * gamepad counter, the start pages that lead to the original main activity, and a phone
 * connection. Each test begins with no updated resources and with updates enabled. menu() creates
 * the disable-update marker file so the menu shows without waiting. Views are compared by bitmap
 * against the ptsdk assets.
 */
package com.talsavia.ptsdk.activity;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.*;
import android.os.*;
import android.view.*;
import android.widget.ImageView;

import com.talsavia.ptsdk.TestSupport;
import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.core.input2.KeyMapper;
import com.talsavia.ptsdk.stubs.StubServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.io.File;
import java.net.*;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class LauncherTest {
	/**
	 * START and MORE are focus() strings built from View visibilities, 0 for VISIBLE and 8 for
	 * GONE. START means the start-game shadow and the more-games button are shown while the other
	 * two are hidden; MORE is the reverse. GAME is what started() returns for the original main
	 * intent.
	 */
	static final String START = "0880", MORE = "8008", GAME = "ptsdk.action.ORIGINAL_MAIN #Intent;action=ptsdk.action.ORIGINAL_MAIN;package=com.talsavia.ptsdk;end";
	StubServer server;
	File noUpdate;

	@Before
	public void setUp() throws Exception {
		// Removes any 4.p left by an earlier test, so the pages come from the assets again.
		TestSupport.delete(TestSupport.UPDATE_DIR);
		server = TestSupport.startServer(Files.createTempDirectory("srv").toFile());
		noUpdate = new File(Environment.getExternalStorageDirectory(), "ptsdkdisableupdate");
		// Updates stay on unless a test creates this file.
		noUpdate.delete();
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static ViewGroup root(PTMainActivity a) {
		return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	static void key(Activity a, int code) {
		a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(ACTION_DOWN, code));
		a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(ACTION_UP, code));
	}

	static String started(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null ? null : i.getAction() + " " + i.toUri(0);
	}

	static boolean is(View v, String asset) throws Exception {
		Drawable d = v instanceof ImageView ? ((ImageView) v).getDrawable() : null;
		// Uses the ImageView's drawable, else the view's background; either one must be a
		// BitmapDrawable or the cast fails.
		return ((BitmapDrawable) (d != null ? d : v.getBackground())).getBitmap()
				.sameAs(BitmapFactory.decodeStream(v.getContext().getAssets().open("ptsdk/" + asset)));
	}

	static String focus(PTMainActivity a) {
		return "" + a.startGameShadow.getVisibility() + a.startGameButton.getVisibility()
				+ a.moreGameShadow.getVisibility() + a.moreGameButton.getVisibility();
	}

	static String box(View v) {
		return v.getLeft() + "," + v.getTop() + "," + v.getRight() + "," + v.getBottom();
	}

	ActivityController<PTMainActivity> menu() throws Exception {
		noUpdate.createNewFile();
		return Robolectric.buildActivity(PTMainActivity.class).setup();
	}

	@Test
	public void startShowsLoadingScreenThenMenuAfterUpdateCheck() throws Exception {
		PTMainActivity a = Robolectric.buildActivity(PTMainActivity.class).setup().get();
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		ViewGroup dots = a.loadingView;
		assertTrue(is(root(a).getChildAt(0), "o/l.p"));
		assertEquals("860,480,1060,600", box(root(a).getChildAt(0)));
		assertTrue(is(dots.getChildAt(0), "o/lo1.p"));
		// One 300 ms step of the dot animation changes the first dot's image.
		idle(300);
		assertTrue(is(dots.getChildAt(0), "o/lo2.p"));
		assertTrue(TestSupport.idleUntil(() -> a.uiReady, 20000));
		assertEquals(a.getFilesDir().getParent() + "/", PTMainActivity.upgradeDir);
		assertTrue(server.requests.containsAll(List.of("/stats/launch?pkg=com.talsavia.ptsdk&version=1&from=launcher&state=0",
				"/resource/upgrade/com.talsavia.ptsdk!tv/?version=1&sdk=1")));
	}

	@Test
	public void menuShowsAfter15sWhenCheckHangsAndAtOnceWhenUpdatesOff() throws Exception {
		// A bound socket that is never accepted lets the connection open but never answers, so the
		// update check hangs.
		try (ServerSocket hang = new ServerSocket(0)) {
			System.setProperty("ptsdk.server", AppConfig.server = "http://127.0.0.1:" + hang.getLocalPort());
			PTMainActivity a = Robolectric.buildActivity(PTMainActivity.class).setup().get();
			// At 14,900 ms of looper time the menu is still waiting; 100 ms later, at 15,000 ms,
			// it shows.
			idle(14900);
			assertFalse(a.uiReady);
			idle(100);
			assertTrue(a.uiReady);
		}
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof VersionCheckThread) {
				t.join(); // its failure is handled here, not in the next test
			}
		}
		idle(0);
		server = TestSupport.startServer(Files.createTempDirectory("srv").toFile());
		noUpdate.createNewFile();
		PTMainActivity a = Robolectric.buildActivity(PTMainActivity.class, new Intent().putExtra("ptgame", 1)).setup().get();
		assertTrue(a.uiReady);
		assertTrue(TestSupport.idleUntil(() -> server.requests.size() > 0, 5000));
		assertEquals("[/stats/launch?pkg=com.talsavia.ptsdk&version=1&from=ptgame&state=0]", server.requests.toString());
	}

	@Test
	public void menuMovesFocusAndCountsGamepads() throws Exception {
		ActivityController<PTMainActivity> c = menu();
		PTMainActivity a = c.get();
		View pads = root(a).getChildAt(0);
		assertTrue(is(root(a), "1.p"));
		assertTrue(is(pads, "i/g0.p"));
		assertEquals("30,40,310,140", box(pads));
		assertEquals("1427,802,1920,906", box(a.startGameShadow));
		assertEquals(START, focus(a));
		// Each key toggles the focus: DOWN and LEFT give MORE, UP and RIGHT give START, which the
		// i % 2 check matches.
		int[] keys = {KEYCODE_DPAD_DOWN, KEYCODE_DPAD_UP, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_RIGHT};
		for (int i = 0; i < 4; i++) {
			key(a, keys[i]);
			assertEquals(i % 2 == 0 ? MORE : START, focus(a));
		}
		TestSupport.pad(7, true, true);
		assertTrue(is(pads, "i/g1.p"));
		TestSupport.pad(8, true, true);
		assertTrue(is(pads, "i/g2.p"));
		// While the activity is paused, KeyMapper is still told and its state reads 1, but the
		// counter keeps showing g2. After resume, removing pad 7 shows g0.
		c.pause();
		TestSupport.pad(8, false, true);
		assertEquals(1, KeyMapper.getInstance().getState());
		assertTrue(is(pads, "i/g2.p"));
		c.resume();
		TestSupport.pad(7, false, true);
		assertTrue(is(pads, "i/g0.p"));
	}

	@Test
	public void startGameShowsPagesThenOriginalMain() throws Exception {
		PTMainActivity a = menu().get();
		key(a, KEYCODE_DPAD_CENTER);
		assertTrue(is(root(a), "2.p"));
		key(a, KEYCODE_BUTTON_A);
		assertTrue(is(root(a), "3.p"));
		key(a, KEYCODE_DPAD_CENTER);
		assertEquals(GAME, started(a));
		assertTrue(a.isFinishing());

		// with a fourth page (an updated resource): the key after it starts the game
		TestSupport.UPDATE_DIR.mkdirs();
		// The copied file is the loading image, so the fourth page is checked against o/l.p.
		Files.copy(Paths.get("src/main/assets/ptsdk/o/l.p"), new File(TestSupport.UPDATE_DIR, "4.p").toPath());
		PTMainActivity b = menu().get();
		for (String page : new String[] {"2.p", "3.p", "o/l.p"}) {
			key(b, KEYCODE_DPAD_CENTER);
			assertTrue(is(root(b), page));
		}
		key(b, KEYCODE_DPAD_CENTER);
		assertEquals(GAME, started(b));
	}

	@Test
	public void clickOnStartGameShowsPagesAndTakesFocus() throws Exception {
		PTMainActivity a = menu().get();
		a.startGameShadow.performClick();
		assertTrue(is(root(a), "2.p"));
		// DOWN moves the focus to more games; clicking start game then shows the next page and
		// gives the focus back, so focus() reads START again.
		key(a, KEYCODE_DPAD_DOWN);
		a.startGameButton.performClick();
		assertTrue(is(root(a), "3.p"));
		assertEquals(START, focus(a));
		// start game looks focused now, so a key goes on with the pages
		key(a, KEYCODE_BUTTON_A);
		assertEquals(GAME, started(a));
	}

	@Test
	public void phoneConnectingStartsGame() throws Exception {
		PTMainActivity a = menu().get();
		// A TCP connection on port 18899 alone makes the menu start the game and finish.
		try (Socket phone = new Socket("127.0.0.1", 18899)) {
			assertTrue(TestSupport.idleUntil(a::isFinishing, 5000));
			assertEquals(GAME, started(a));
			// the game comes up and the phone's button (A: bound to a tap) reaches it
			Game game = Robolectric.buildActivity(Game.class).setup().get();
			// Laid out as TestSupport.frame(2, 2, 1, 8) would build it: 19 bytes, with a leading
			// length of 15 = 7 + 8 body bytes, type 2 at offset 4, subtype 2 at offset 9 and
			// detail 1 at offset 10, then two body ints.
			phone.getOutputStream().write(new byte[] { 0, 0, 0, 15, 2, 0, 0, 0, 0, 2, 1, 0, 0, 0, 96, 0, 0, 0, 0 });
			// Expects a touch with action 0 (ACTION_DOWN) at 1600,860 in the game activity.
			assertTrue(TestSupport.idleUntil(() -> game.touches.contains("0 1600,860"), 5000));
		}
	}

	/**
	 * A minimal game activity that records each touch as "action x,y" and consumes it.
	 */
	public static class Game extends GrapeBaseActivity {
		final List<String> touches = new java.util.concurrent.CopyOnWriteArrayList<>();

		@Override
		public boolean dispatchTouchEvent(MotionEvent e) {
			touches.add(e.getAction() + " " + (int) e.getX() + "," + (int) e.getY());
			return true;
		}
	}
}
