package com.talsavia.ptsdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.stubs.StubServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests share: the main looper run until a condition holds, the server stand-in, files. */
public final class TestSupport {
	/** Where the resource update writes (the real path, as on a device). */
	public static final File UPDATE_DIR = new File("/data/data/com.talsavia.ptsdk/ptsdk");

	private TestSupport() {
	}

	/** Runs the main looper (and lets background threads work) until cond holds; false on time-out. */
	public static boolean idleUntil(BooleanSupplier cond, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (cond.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
	}

	/** Starts the server stand-in on root and points the SDK at it. */
	public static StubServer startServer(File root) throws IOException {
		StubServer server = new StubServer(root, 0);
		server.start();
		System.setProperty("ptsdk.server", server.baseUrl());
		AppConfig.server = server.baseUrl();
		return server;
	}

	public static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	public static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/** The native core stand-in's printed calls (PTSDK_CORE_LOG). */
	public static List<String> coreLog() throws IOException {
		File log = new File(System.getenv("PTSDK_CORE_LOG"));
		return log.exists() ? Files.readAllLines(log.toPath()) : new ArrayList<String>();
	}
}
