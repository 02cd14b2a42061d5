package com.talsavia.ptsdk.core.input2;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import com.talsavia.ptsdk.core.TouchEventFactory;
import com.talsavia.ptsdk.core.common.CoreConstants;
import com.talsavia.ptsdk.util.AssetLoader;

/**
 * The cursor that phone trackpads move over the game: an overlay window at layoutParams.x/y.
 * A click at the cursor presses (touchState 0) and releases it.
 */
public class VirtualMouseController {
	private static VirtualMouseController instance;

	WindowManager windowManager;
	ImageView view;
	WindowManager.LayoutParams layoutParams;
	/** -1 idle, 0 held, 1 released. */
	int touchState = -1;
	public int state = -1;

	private final MouseEventHandler handler;
	private boolean shown;

	private VirtualMouseController() {
		Context app = CoreConstants.activity.getApplicationContext();
		windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		view = new ImageView(CoreConstants.activity);
		view.setImageBitmap(AssetLoader.loadBitmap(CoreConstants.activity, "o/mouse.p"));
		layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.RGBA_8888);
		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		layoutParams.x = CoreConstants.screenWidth / 2;
		layoutParams.y = CoreConstants.screenHeight / 2;
		handler = new MouseEventHandler(this, CoreConstants.activity);
	}

	public static synchronized VirtualMouseController getInstance() {
		if (instance == null) {
			instance = new VirtualMouseController();
		}
		return instance;
	}

	/** Moves the cursor by dx, dy, kept on the screen; the cursor shows on its first move. */
	public void move(int dx, int dy) {
		if (!shown) {
			handler.sendEmptyMessage(3);
		}
		layoutParams.x = Math.max(0, Math.min(CoreConstants.screenWidth, layoutParams.x + dx));
		layoutParams.y = Math.max(0, Math.min(CoreConstants.screenHeight, layoutParams.y + dy));
	}

	/** Shows the new position, and drags a held touch along. */
	public void flush() {
		handler.sendEmptyMessage(1);
	}

	/** The touch of a click at the cursor: press (0) or release (1). */
	public MotionEvent[] getEvents(int downup) {
		touchState = downup == 0 ? 0 : -1;
		int action = downup == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP;
		return new MotionEvent[] { TouchEventFactory.createEvent(layoutParams.x, layoutParams.y, action) };
	}

	void showCursor() {
		if (!shown) {
			windowManager.addView(view, layoutParams);
			shown = true;
		}
	}

	void hideCursor() {
		if (shown) {
			windowManager.removeView(view);
			shown = false;
		}
	}
}
