/*
 * Serves the game's gamepad key map as a lazily created singleton. The first getInstance call
 * parses the keymap asset's JSON into KeyBinding entries keyed by gamepad code. Later callers read
 * the bindings and the dpad flags. They also read a play state that other code sets.
 */
package com.talsavia.ptsdk.core;

import android.util.SparseArray;

import com.talsavia.ptsdk.core.common.CoreConstants;
import com.talsavia.ptsdk.core.control.BindingEvent;
import com.talsavia.ptsdk.util.AssetLoader;
import com.talsavia.ptsdk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * The game's key map, read from the asset ptsdk/keymap: per gamepad code a key, a tap or a stick
 * binding, whether the dpad is driven by the hat and stick, and the play state (1 = playing).
 */
public class BindingTable {
	private static BindingTable instance;

	public boolean dpadLocked;
	private boolean dpadEnabled;
	/**
	 * Starts at 1, so input counts as playing before the menu ever changes it.
	 */
	private int state = 1;
	private final SparseArray<KeyBinding> bindings = new SparseArray<KeyBinding>();

	public static synchronized BindingTable getInstance() {
		if (instance == null) {
			instance = new BindingTable();
			instance.load(AssetLoader.openStream(CoreConstants.activity, "keymap"));
		}
		return instance;
	}

	void load(InputStream is) {
		// With no asset, the table stays empty: getBinding returns null for every code, and both
		// dpad flags stay false.
		if (is == null) {
			Logger.warn("BindingTable", "No key map");
			return;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Reads until read returns 0 or -1, buffering the whole stream, because JSONObject
			// needs the complete text.
			for (int n; (n = is.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			is.close();
			JSONObject json = new JSONObject(out.toString("UTF-8"));
			dpadEnabled = json.optBoolean("dpad");
			dpadLocked = json.optBoolean("dpadLocked");
			// A missing "bindings" object throws here, and the catch only logs it; the dpad flags
			// already read are kept.
			JSONObject map = json.getJSONObject("bindings");
			for (Iterator<String> it = map.keys(); it.hasNext();) {
				String code = it.next();
				JSONObject b = map.getJSONObject(code);
				String kind = b.getString("kind");
				KeyBinding binding;
				// Any kind other than key or tap is built as a stick. For example,
				// {kind:"stick",x:300,y:500,r:80} gives target {300,500,80}.
				if (kind.equals("key")) {
					binding = new KeyBinding(new BindingEvent(BindingEvent.KIND_KEY), new int[] { b.getInt("key") });
				} else if (kind.equals("tap")) {
					binding = new KeyBinding(new BindingEvent(BindingEvent.KIND_TAP),
							new int[] { b.getInt("x"), b.getInt("y") });
				} else {
					binding = new KeyBinding(new BindingEvent(BindingEvent.KIND_STICK),
							new int[] { b.getInt("x"), b.getInt("y"), b.getInt("r") });
				}
				// JSON keys are decimal gamepad codes, e.g. "96" is stored under 96.
				bindings.put(Integer.parseInt(code), binding);
			}
		} catch (IOException | JSONException e) {
			// An error partway through keeps the bindings already put, so the table can be partly
			// filled.
			Logger.e("BindingTable", "Bad key map: " + e);
		}
	}

	public KeyBinding getBinding(int code) {
		// Returns null for a code that has no binding.
		return bindings.get(code);
	}

	public boolean isDpadEnabled() {
		return dpadEnabled;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
