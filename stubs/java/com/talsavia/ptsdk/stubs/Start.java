// The start: stands in for Android's launcher on this machine. It starts the HTTP server stand-in
// (StubServer) on the folder stubs/server, points AppConfig's server at it, launches PTMainActivity
// in Robolectric as Android would, runs its looper through the update check and resource update to
// the main menu, prints what the screen shows and what the activity starts, then keeps running
// (remote-control server listening on port 18899) for start.seconds seconds.
// Run: mvn -q test -Dtest=Start -Dstart.seconds=60
package com.talsavia.ptsdk.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsavia.ptsdk.activity.PTMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class Start {
	/** The bundled images by name, to tell which one a view shows. */
	private final Map<String, Bitmap> assets = new TreeMap<>();

	@Test
	public void start() throws Exception {
		StubServer server = new StubServer(new File(System.getProperty("start.root", "stubs/server")), 0);
		server.start();
		System.setProperty("ptsdk.server", server.baseUrl());
		System.out.println("Server stand-in: " + server.baseUrl());
		ActivityController<PTMainActivity> controller = Robolectric.buildActivity(PTMainActivity.class).setup();
		PTMainActivity activity = controller.get();
		listAssets(activity, "ptsdk");
		long end = System.currentTimeMillis() + Long.getLong("start.seconds", 30) * 1000;
		int toasts = 0;
		boolean menu = false;
		Activity current = activity;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
			if (!menu && isMenuShown(activity)) {
				menu = true;
				System.out.println("== Screen: main menu ==");
				print(activity.getWindow().getDecorView(), "");
				System.out.println("Remote-control server listening on TCP and UDP port 18899");
			}
			for (; toasts < ShadowToast.shownToastCount(); toasts++) {
				System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
			}
			Intent started = shadowOf(current).getNextStartedActivity();
			if (started != null) {
				System.out.println("Started: " + started);
				ResolveInfo info = current.getPackageManager().resolveActivity(started, 0);
				// Android starts a resolvable activity as soon as startActivity is called. This
				// loop brings it up only when the package manager resolves it and the current
				// activity is already finishing; any other started intent is printed and dropped.
				if (info != null && current.isFinishing()) {
					// Android would bring up the activity the launcher hands over to.
					Class<? extends Activity> next = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
					current = Robolectric.buildActivity(next, started).setup().get();
					System.out.println("Now in front: " + next.getSimpleName());
				}
			}
		}
		System.out.println("Time is up.");
		server.stop();
	}

	private static boolean isMenuShown(PTMainActivity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		ViewGroup root = (ViewGroup) content.getChildAt(0);
		return root.getChildCount() >= 5;
	}

	private void listAssets(PTMainActivity activity, String dir) throws Exception {
		for (String name : activity.getAssets().list(dir)) {
			String path = dir + "/" + name;
			if (name.endsWith(".p")) {
				assets.put(path.substring("ptsdk/".length()), BitmapFactory.decodeStream(activity.getAssets().open(path)));
			} else if (activity.getAssets().list(path).length > 0) {
				listAssets(activity, path);
			}
		}
	}

	private void print(View v, String indent) {
		StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
		line.append(v.getVisibility() == View.VISIBLE ? "" : v.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
		line.append(" ").append(v.getWidth()).append("x").append(v.getHeight());
		describe(line, " background", v.getBackground());
		if (v instanceof ImageView) {
			describe(line, " image", ((ImageView) v).getDrawable());
		}
		if (v instanceof TextView) {
			line.append(" text \"").append(((TextView) v).getText()).append("\"");
		}
		System.out.println(line);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
			}
		}
	}

	private void describe(StringBuilder line, String what, Drawable d) {
		if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
			Bitmap b = ((BitmapDrawable) d).getBitmap();
			String name = "a " + b.getWidth() + "x" + b.getHeight() + " bitmap";
			for (Map.Entry<String, Bitmap> asset : assets.entrySet()) {
				if (asset.getValue().sameAs(b)) {
					name = asset.getKey();
				}
			}
			line.append(what).append(" ").append(name);
		} else if (d instanceof ColorDrawable) {
			line.append(what).append(" colour #").append(Integer.toHexString(((ColorDrawable) d).getColor()));
		}
	}
}
