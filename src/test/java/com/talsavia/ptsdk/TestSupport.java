package com.talsavia.ptsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.os.Looper;
import android.view.InputDevice;

import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.core.input2.KeyMapper;
import com.talsavia.ptsdk.stubs.StubServer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowToast;

/**
 * What the tests share: the main looper run until a condition holds, the server stand-in, files,
 * remote-control frames and gamepads.
 */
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

	/** A remote-control frame: length, type, subtype and detail, positioned for size bytes of body. */
	public static ByteBuffer frame(int type, int sub, int detail, int size) {
		ByteBuffer b = ByteBuffer.allocate(11 + size).putInt(7 + size);
		b.put(4, (byte) type).put(9, (byte) sub).put(10, (byte) detail).position(11);
		return b;
	}

	public static void toast(String text) throws InterruptedException {
		assertTrue(text, idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000));
	}

	/** Plugs gamepad id in or out, tells KeyMapper as Android would (tell false: it is not told), runs the looper. */
	public static void pad(int id, boolean in, boolean tell) {
		InputManager im = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
		if (in) {
			shadowOf(im).addInputDevice(InputDeviceBuilder.newBuilder().setId(id).setName("pad" + id)
					.setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
			if (tell) {
				KeyMapper.getInstance().onInputDeviceAdded(id);
			}
		} else {
			shadowOf(im).removeInputDevice(id);
			if (tell) {
				KeyMapper.getInstance().onInputDeviceRemoved(id);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
