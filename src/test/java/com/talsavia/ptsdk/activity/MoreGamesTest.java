/*
 * Robolectric tests of the more-games entry on PTMainActivity, run against a local StubServer.
 * When com.talsavia.ptgame is absent, pressing the entry asks the server for info, downloads the
 * APK behind a progress tracker overlay, and then starts the package installer. When the game is
 * installed, each of the three callers (button, shadow view, D-pad then A) launches it directly.
 * setUp clears the update folder, serves a 300000-byte APK, creates the ptsdkdisableupdate file
 * and builds the activity. onApkRequest replaces the JVM-wide ProxySelector so a test can act on
 * the download thread, and tearDown restores the selector.
 */
package com.talsavia.ptsdk.activity;

import static com.talsavia.ptsdk.activity.LauncherTest.*;
import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.shadows.ShadowToast.*;

import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.*;
import android.widget.TextView;

import com.talsavia.ptsdk.TestSupport;
import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.stubs.StubServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class MoreGamesTest {
	/**
	 * The launch intent for the installed game, in the string form that each caller's result from
	 * started(a) is compared with.
	 */
	static final String PTGAME = "android.intent.action.VIEW #Intent;launchFlags=0x10000000;component=com.talsavia.ptgame/.MainActivity;end";
	/**
	 * The toast text expected for every failed game download, whether from a checksum mismatch or
	 * from an unreachable server.
	 */
	static final String FAILED = "下载失败，检查网络后请重试！";
	/**
	 * Captured once at class load so tearDown can undo onApkRequest's replacement even after a
	 * failed test.
	 */
	static final ProxySelector PROXY = ProxySelector.getDefault();
	StubServer server;
	File apk, saved;
	PTMainActivity a;

	@Before
	public void setUp() throws Exception {
		TestSupport.delete(TestSupport.UPDATE_DIR);
		File dir = Files.createTempDirectory("srv").toFile();
		// Written under the served root as ptgame/pt.apk, so the server serves it at
		// /files/ptgame/pt.apk; the saved copy must match these bytes.
		TestSupport.write(apk = new File(dir, "ptgame/pt.apk"), "x".repeat(300000));
		server = TestSupport.startServer(dir);
		new File(Environment.getExternalStorageDirectory(), "ptsdkdisableupdate").createNewFile();
		a = Robolectric.buildActivity(PTMainActivity.class).setup().get();
		// The expected place of the finished download: pt.apk in the app's data folder, which is
		// the parent of its files folder.
		saved = new File(a.getFilesDir().getParent(), "pt.apk");
	}

	@After
	public void tearDown() {
		ProxySelector.setDefault(PROXY);
	}

	/**
	 * Ids 1 and 4 are used below as the tracker's status text and percentage text.
	 */
	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	// runs r on the download thread before it sends the APK request
	static void onApkRequest(Runnable r) {
		// The URL connection consults the default selector on the thread that opens it, so r runs
		// on the download thread and holds it there if r blocks.
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI u) {
				// Only the APK request triggers r; the earlier /resource/ptsdk/ info request
				// passes straight through.
				if (u.getPath().endsWith(".apk")) {
					r.run();
				}
				return List.of(Proxy.NO_PROXY);
			}

			public void connectFailed(URI u, SocketAddress s, IOException e) {
			}
		});
	}

	@Test
	public void notInstalledDownloadsAndInstalls() throws Exception {
		key(a, KEYCODE_DPAD_DOWN);
		key(a, KEYCODE_BUTTON_A);
		View view = a.progressTracker;
		// The tracker is added as the root's last child, so it is drawn above the menu.
		assertSame(view, root(a).getChildAt(root(a).getChildCount() - 1));
		// currentOverlay goes back to null when the download ends, which bounds the wait for the
		// background thread.
		assertTrue(TestSupport.idleUntil(() -> a.currentOverlay == null, 10000));
		assertEquals("android.intent.action.VIEW " + Uri.fromFile(saved) + "#Intent;type=application/vnd.android.package-archive;launchFlags=0x10000000;end", started(a));
		assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(saved.toPath()));
		assertEquals("下载完成", text(view, 1));
		assertEquals("100.0%", text(view, 4));
		// When the download finishes, the tracker keeps its final texts but is taken off the root,
		// and the downloader reference is dropped.
		assertEquals(-1, root(a).indexOfChild(view));
		assertNull(a.apkDownloader);
		// The D-pad and A path asks with channel=gamehub, while a click on moreGameButton asks
		// with channel=default.
		assertTrue(server.requests.contains("/resource/ptsdk/?channel=gamehub"));
	}

	@Test
	public void installedPtgameOpensFromEachCaller() throws Exception {
		PackageInfo p = new PackageInfo();
		p.packageName = "com.talsavia.ptgame";
		// Registering the package with Robolectric's package manager makes the game count as
		// installed.
		org.robolectric.Shadows.shadowOf(a.getPackageManager()).installPackage(p);
		a.moreGameButton.performClick();
		assertEquals(PTGAME, started(a));
		a.moreGameShadow.performClick();
		assertEquals(PTGAME, started(a));
		key(a, KEYCODE_DPAD_DOWN);
		key(a, KEYCODE_BUTTON_A);
		assertEquals(PTGAME, started(a));
		// With the game installed, no info request is sent from any caller.
		assertFalse(server.requests.contains("/resource/ptsdk/?channel=gamehub"));
	}

	@Test
	public void badMd5AndDeadServerShowToast() throws Exception {
		// the APK changes after its info, with its MD5, was served
		File bad = new File(apk.getParent(), "bad");
		TestSupport.write(bad, "bad");
		// renameTo swaps the 3-byte file in for pt.apk just before it is fetched, so the fetched
		// bytes no longer match the MD5 already sent.
		onApkRequest(() -> bad.renameTo(apk));
		key(a, KEYCODE_DPAD_DOWN);
		key(a, KEYCODE_BUTTON_A);
		assertTrue(TestSupport.idleUntil(() -> a.currentOverlay == null, 10000));
		assertEquals(1, shownToastCount());
		assertEquals(FAILED, getTextOfLatestToast());
		assertTrue(server.requests.contains("/files/ptgame/pt.apk"));
		// A download that fails its check leaves no file where the installer would read it.
		assertFalse(saved.exists());
		// Binding port 0 and closing the socket yields a local port that nothing listens on, so
		// the next request is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			AppConfig.server = "http://127.0.0.1:" + s.getLocalPort();
		}
		a.moreGameShadow.performClick();
		// The overlay appears at once on click, before the failing request completes.
		assertNotNull(a.currentOverlay);
		assertTrue(TestSupport.idleUntil(() -> a.currentOverlay == null, 10000));
		assertEquals(2, shownToastCount());
		assertEquals(FAILED, getTextOfLatestToast());
		assertNull(started(a));
	}

	@Test
	public void secondPressDoesNothingAndBackCancels() throws Exception {
		// reached tells the test that the thread is at the APK request, and go parks the thread
		// there; orTimeout releases it with an exception after 9 s if the test never completes it.
		CompletableFuture<?> reached = new CompletableFuture<>(), go = new CompletableFuture<>().orTimeout(9, TimeUnit.SECONDS);
		onApkRequest(() -> {
			reached.complete(null);
			go.join();
		});
		a.moreGameButton.performClick();
		View view = a.progressTracker;
		// Kept to prove that a second press does not change the page background.
		Drawable page = root(a).getBackground();
		assertTrue(TestSupport.idleUntil(reached::isDone, 10000));
		assertTrue(server.requests.contains("/resource/ptsdk/?channel=default"));
		key(a, KEYCODE_BUTTON_A); // the focus is on more games
		a.moreGameShadow.performClick();
		assertSame(view, a.currentOverlay);
		assertSame(page, root(a).getBackground());
		// BACK cancels while the thread is still parked, and clears the overlay, the view and the
		// downloader together.
		key(a, KEYCODE_BACK);
		assertNull(a.currentOverlay);
		assertEquals(-1, root(a).indexOfChild(view));
		assertNull(a.apkDownloader);
		go.complete(null);
		// Releasing the thread and joining every PTDownload thread lets its late result arrive
		// before the checks that it saved no file, started nothing and showed no toast.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("PTDownload")) {
				t.join();
			}
		}
		idle(0);
		assertFalse(saved.exists());
		assertNull(started(a));
		assertEquals(0, shownToastCount());
	}
}
