/*
 * Robolectric tests of PTMainActivity's start-up upgrade check and resource update, run against a
 * local server. serve writes a version.properties file (version and sdk) next to a 50000-byte APK
 * under upgrade/com.talsavia.ptsdk and starts StubServer on root. launch builds the activity and
 * idles until either an overlay shows or the menu is ready. The tests then answer the prompt with
 * DPAD_CENTER or BACK. They check the installer intent, the APK cached in the app's data folder as
 * ptsdk_upgrade=<md5>.apk, the failure texts of DownloadWorker, and the files placed in
 * TestSupport.UPDATE_DIR. reply starts a bare HttpServer for zip bodies that StubServer does not
 * produce.
 */
package com.talsavia.ptsdk.activity;

import static android.os.Looper.getMainLooper;
import static com.talsavia.ptsdk.activity.LauncherTest.key;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.talsavia.ptsdk.TestSupport;
import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.stubs.StubServer;
import com.talsavia.ptsdk.ui.DownloadWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class UpgradeTest {
	/**
	 * Filled with 'A' in setUp; its length is also the free space the activity is expected to
	 * require, through minFreeBytes.
	 */
	private final byte[] apk = new byte[50000];
	private File root;
	private File apkFile;
	private String dir;
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		TestSupport.delete(TestSupport.UPDATE_DIR);
		Arrays.fill(apk, (byte) 'A');
		root = Files.createTempDirectory("t2").toFile();
		// The path the server serves the upgrade APK from; tests also overwrite it so its bytes
		// differ from the MD5 already sent.
		apkFile = new File(root, "upgrade/com.talsavia.ptsdk/ptsdk_upgrade.apk");
		dir = RuntimeEnvironment.getApplication().getFilesDir().getParent() + "/"; // the app's own folder
	}

	@After
	public void tearDown() {
		// server is set only by serve, so it stays null in tests that use reply instead.
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void newerVersionPromptsDownloadsAndInstalls() throws Exception {
		// Version 2 is above the app's 1 (the request carries version=1&sdk=1), so an upgrade is
		// offered.
		serve("2", "1");
		// The cache name embeds the APK's lowercase hex MD5 as 32 digits after ptsdk_upgrade=.
		String name = "ptsdk_upgrade=" + md5(apk) + ".apk";
		// A cached APK whose name holds another MD5 must be deleted.
		File old = cache("ptsdk_upgrade=0.apk");
		cache(name); // same name, wrong MD5: removed and downloaded again
		PTMainActivity a = launch();
		assertTrue(server.requests.contains("/resource/upgrade/com.talsavia.ptsdk!tv/?version=1&sdk=1"));
		assertEquals("发现新版本，按确定键更新，按返回键跳过", text(a.currentOverlay, 0));
		// The required free space equals the APK size, 50000 bytes.
		assertEquals(apk.length, a.minFreeBytes);
		key(a, KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(TestSupport.idleUntil(a::isFinishing, 10000));
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(Uri.fromFile(new File(dir + name)), i.getData());
		assertEquals("application/vnd.android.package-archive", i.getType());
		assertArrayEquals(apk, Files.readAllBytes(Paths.get(dir + name)));
		// Of the .apk and .apk_tmp files, only the fresh download remains.
		assertArrayEquals(new String[] {name}, apks());
		assertFalse(old.exists());
		// On the worker, the first child shows the completion text and the third shows 100.0%.
		assertEquals("下载完成", text(a.currentOverlay, 0));
		assertEquals("100.0%", text(a.currentOverlay, 2));
	}

	@Test
	public void newerSdkWithMatchingApkPresentInstallsAtOnce() throws Exception {
		// An sdk of 2 against the app's 1 also prompts. The file is already present with the right
		// name and bytes, so finishing follows the key press with no idling.
		serve("1", "2");
		File present = cache("ptsdk_upgrade=" + md5(apk) + ".apk");
		// Replaces the old text with the real bytes so the MD5 in the name is correct.
		Files.write(present.toPath(), apk);
		PTMainActivity a = launch();
		key(a, KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(a.isFinishing());
		assertEquals(Uri.fromFile(present), shadowOf(a).getNextStartedActivity().getData());
	}

	@Test
	public void notNewerOrUnreachableRemovesCachedApksAndUpdatesResources() throws Exception {
		// Neither value is newer, so no prompt appears; cached ptsdk_upgrade= files of both
		// extensions are deleted, while other.apk is left.
		serve("1", "1");
		File res = new File(root, "resources/com.talsavia.ptsdk/1.p");
		// Two different bundled images, so the menu background shows which resource version is in
		// use.
		byte[] png1 = asset("i/g0.p"), png2 = asset("o/l.p");
		res.getParentFile().mkdirs();
		Files.write(res.toPath(), png1);
		File[] cached = {cache("ptsdk_upgrade=a.apk"), cache("ptsdk_upgrade=b.apk_tmp"), cache("other.apk")};
		PTMainActivity a = Robolectric.buildActivity(PTMainActivity.class).setup().get();
		File p = new File(TestSupport.UPDATE_DIR, "1.p");
		// Polls with real sleeps because the resource update runs on a background thread; the loop
		// stops when 1.p lands or after 10 s.
		for (long end = System.currentTimeMillis() + 10000; !p.exists() && System.currentTimeMillis() < end;) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(getMainLooper()).idle();
		// the menu waits until 4 s after the update's start
		assertTrue(!a.uiReady || System.currentTimeMillis() - a.upgradeStartTime > 4000);
		// Advancing the looper clock 4 s releases the delayed menu.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertMenu(a, png1);
		// The sign file must hold the served file's lastModified as text; the next update request
		// sends it as t.
		String v = String.valueOf(res.lastModified());
		assertArrayEquals(new String[] {"1.p", "sign"}, updated());
		assertEquals(v, new String(Files.readAllBytes(new File(TestSupport.UPDATE_DIR, "sign").toPath())));
		assertArrayEquals(new boolean[] {false, false, true}, exist(cached));

		// the "ptg" reply, asked for with the saved timestamp
		Files.write(res.toPath(), png2);
		// Moving the timestamp 5 s later makes the served file differ from the saved sign.
		res.setLastModified(res.lastModified() + 5000);
		server.ptg = true;
		assertMenu(launch(), png2);
		// Takes the last resource update request of the test; its query must carry the sign saved
		// by the first launch.
		String update = server.requests.stream().filter(r -> r.startsWith("/resource/update/")).reduce((x, y) -> y).get();
		assertTrue(update, update.contains("&t=" + v + "&"));
		assertArrayEquals(new String[] {"1.p", "sign"}, updated());

		cached = new File[] {cache("ptsdk_upgrade=a.apk"), cache("ptsdk_upgrade=b.apk_tmp"), cache("other.apk")};
		// With the server unreachable, the cached APKs are still removed and the earlier resource
		// stays in use.
		AppConfig.server = "http://127.0.0.1:1";
		a = launch();
		// The start time is recorded even when the check fails.
		assertTrue(a.upgradeStartTime > 0);
		assertMenu(a, png2);
		assertArrayEquals(new boolean[] {false, false, true}, exist(cached));
	}

	@Test
	public void failuresShowOnWorkerAndBackSkips() throws Exception {
		serve("2", "1");
		// MD5 mismatch: the APK changes after the version JSON gave its MD5
		PTMainActivity a = launch();
		// Replaced after launch, so the MD5 the client already received belongs to the old bytes.
		Files.write(apkFile.toPath(), "changed".getBytes());
		key(a, KeyEvent.KEYCODE_DPAD_CENTER);
		assertFailure(a, "文件校验错误");
		// A failed check leaves neither .apk nor .apk_tmp behind.
		assertArrayEquals(new String[0], apks());

		a = launch();
		// The folder lies under a regular file, so creating the download fails with the read/write
		// error. The static field persists into the next launch until it is reset.
		PTMainActivity.upgradeDir = apkFile.getPath() + "/";
		key(a, KeyEvent.KEYCODE_DPAD_CENTER);
		assertFailure(a, "文件读写错误");

		a = launch();
		// With upgradeDir null, the failure reported is the storage-space one.
		PTMainActivity.upgradeDir = null;
		key(a, KeyEvent.KEYCODE_DPAD_CENTER);
		assertFailure(a, "存储空间不足");

		a = launch();
		// BACK skips the prompt. Of the four launches so far, only this skip leads to a resource
		// update request.
		key(a, KeyEvent.KEYCODE_BACK);
		assertMenu(a, asset("1.p"));
		assertEquals(1, server.requests.stream().filter(r -> r.startsWith("/resource/update/")).count());

		a = launch();
		// Stopped after the prompt appears, so it is the download itself that fails.
		server.stop();
		key(a, KeyEvent.KEYCODE_DPAD_CENTER);
		assertFailure(a, "网络错误");
		// On the failure screen, DPAD_CENTER takes the enter-game button to the menu without
		// finishing the activity.
		key(a, KeyEvent.KEYCODE_DPAD_CENTER);
		assertMenu(a, asset("1.p"));
		assertFalse(a.isFinishing());
	}

	@Test
	public void resourceZipPlacesFoldersAndRefusesOutsideOrCutEntries() throws Exception {
		byte[] png = asset("o/l.p");
		// The ../ entry would land outside UPDATE_DIR, and the i/ entry must become a folder.
		reply(zip(png, "../evil.p", "1.p", "i/", "i/g0.p"));
		assertMenu(launch(), png);
		File evil = new File(TestSupport.UPDATE_DIR.getParentFile(), "evil.p");
		// Neither the escaping file nor its .tmp partial is written.
		assertFalse(evil.exists() || new File(evil + ".tmp").exists());
		assertArrayEquals(new String[] {"g0.p"}, new File(TestSupport.UPDATE_DIR, "i").list());
		assertArrayEquals(png, Files.readAllBytes(new File(TestSupport.UPDATE_DIR, "i/g0.p").toPath()));

		// a zip cut inside its second file: none of its files is put in place
		TestSupport.delete(TestSupport.UPDATE_DIR);
		byte[] two = zip(png, "1.p", "2.p");
		// indexOf finds 2.p in its local header; keeping the 3 name bytes plus 10 bytes cuts the
		// archive inside 2.p's data.
		reply(Arrays.copyOf(two, new String(two, StandardCharsets.ISO_8859_1).indexOf("2.p") + 3 + 10));
		// Because the archive is cut, 1.p is not taken either, and the bundled image stays.
		assertMenu(launch(), asset("1.p"));
		assertFalse(new File(TestSupport.UPDATE_DIR, "2.p").exists());
		AppConfig.server = "http://127.0.0.1:1"; // nor after a next update that fails
		assertMenu(launch(), asset("1.p"));
		assertFalse(new File(TestSupport.UPDATE_DIR, "2.p").exists());
	}

	/** A zip of png under each name; a name ending in / is a folder. */
	private static byte[] zip(byte[] png, String... names) throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(zip)) {
			for (String n : names) {
				z.putNextEntry(new ZipEntry(n));
				if (!n.endsWith("/"))
					z.write(png);
			}
		}
		return zip.toByteArray();
	}

	/** A server whose resource update replies body (the stand-in cannot make it) and the rest 404. */
	private static void reply(byte[] body) throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/resource/update/", ex -> {
			ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
			// The length is declared up front, so a cut zip still arrives as a complete HTTP body,
			// and only the zip reader can notice the cut.
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		http.start();
		AppConfig.server = "http://127.0.0.1:" + http.getAddress().getPort();
		System.setProperty("ptsdk.server", AppConfig.server);
	}

	private void serve(String version, String sdk) throws Exception {
		// Written first because it creates the upgrade/com.talsavia.ptsdk folder that the APK
		// write needs.
		TestSupport.write(new File(apkFile.getParentFile(), "version.properties"), "version=" + version + "\nsdk=" + sdk);
		Files.write(apkFile.toPath(), apk);
		server = TestSupport.startServer(root);
	}

	private static PTMainActivity launch() throws Exception {
		PTMainActivity a = Robolectric.buildActivity(PTMainActivity.class).setup().get();
		// Waits up to 10 s for either result of the start-up check: a prompt or worker overlay, or
		// the ready menu.
		assertTrue(TestSupport.idleUntil(() -> a.currentOverlay != null || a.uiReady, 10000));
		return a;
	}

	private static void assertFailure(PTMainActivity a, String why) throws Exception {
		// Two children mark the worker's failure state: the message and the enter-game button.
		assertTrue(why, TestSupport.idleUntil(() -> a.currentOverlay instanceof DownloadWorker
				&& ((ViewGroup) a.currentOverlay).getChildCount() == 2, 10000));
		assertEquals("下载更新失败! " + why + "! 下次游戏启动时自动重试", text(a.currentOverlay, 0));
		assertEquals("进入游戏", text(a.currentOverlay, 1));
	}

	private static void assertMenu(PTMainActivity a, byte[] png) throws Exception {
		// 20 s covers the background update plus the menu delay.
		assertTrue(TestSupport.idleUntil(() -> a.uiReady, 20000));
		assertNull(a.currentOverlay);
		View menu = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		// Compares the menu background with the decoded image pixel by pixel.
		assertTrue(((BitmapDrawable) menu.getBackground()).getBitmap().sameAs(BitmapFactory.decodeByteArray(png, 0, png.length)));
	}

	private static String text(View v, int child) {
		return ((TextView) ((ViewGroup) v).getChildAt(child)).getText().toString();
	}

	private File cache(String name) throws Exception {
		// Each cached file holds the 3 bytes old, so any MD5 check on it fails unless the test
		// overwrites it.
		TestSupport.write(new File(dir + name), "old");
		return new File(dir + name);
	}

	private static boolean[] exist(File[] files) {
		boolean[] r = new boolean[files.length];
		for (int i = 0; i < r.length; i++) {
			r[i] = files[i].exists();
		}
		return r;
	}

	private String[] apks() {
		// Counts only upgrade-like files: complete .apk files and partial .apk_tmp files.
		return Arrays.stream(new File(dir).list()).filter(n -> n.endsWith(".apk") || n.endsWith(".apk_tmp")).toArray(String[]::new);
	}

	private static String[] updated() {
		String[] names = TestSupport.UPDATE_DIR.list();
		// File.list gives no defined order, so the names are sorted before comparing.
		Arrays.sort(names);
		return names;
	}

	private static byte[] asset(String name) throws Exception {
		// Reads bundled images straight from the source assets, relative to the working folder.
		return Files.readAllBytes(Paths.get("src/main/assets/ptsdk/" + name));
	}

	private static String md5(byte[] b) throws Exception {
		// %032x pads with zeros to 32 hex digits, so hashes with leading zeros still match the
		// file names.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(b)));
	}
}
