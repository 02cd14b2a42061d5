/*
 * Converts gamepad motion events into bound actions. AxisTracker reports which axis groups moved.
 * When the binding table enables it, the hat and left-stick groups become digital dpad presses.
 * The remaining stick groups are sent as analog GpEvents carrying x and y. Dpad presses go through
 * buildGpEvent, which drops them while the menu is shown; trigger codes from AxisTracker go
 * through sendGpCode, which has no menu check.
 */
package com.talsavia.ptsdk.core.input;

import android.annotation.SuppressLint;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.talsavia.ptsdk.core.BindingTable;
import com.talsavia.ptsdk.core.KeyBinding;
import com.talsavia.ptsdk.core.control.BindingEvent;
import com.talsavia.ptsdk.core.control.ProfileStore;
import com.talsavia.ptsdk.core.common.CoreConstants;
import com.talsavia.ptsdk.core.event.GpEvent;
import com.talsavia.ptsdk.core.event.ProfileEvent;
import com.talsavia.ptsdk.core.event.TranslatedEvent;
import com.talsavia.ptsdk.core.input2.GamepadDevice;
import com.talsavia.ptsdk.util.Logger;

public class MotionEventTranslator extends BaseEventTranslator {

	private BindingTable bindings = BindingTable.getInstance();
	private ProfileStore profileStore = ProfileStore.getInstance();

	/**
	 * Holds this translator so that triggers can call back into sendGpCode while detectAxisEvents
	 * runs.
	 */
	private AxisTracker axisTracker = new AxisTracker(this);

	private static float smallDeadZone = 0.2f;
	/**
	 * Bitmask of held dpad directions: 1 up, 2 down, 4 left, 8 right. It persists across events so
	 * each press sends one down and one matching up.
	 */
	private int dpadState;

	private int mode = 1;
	private int state = 1;

	/**
	 * Press threshold. A value must pass ±0.5 to press and come back within ±0.25 to release, so
	 * magnitudes between 0.25 and 0.5 keep the current state.
	 */
	private static float dpadThreshold = -0.5f;

	private void dispatchGpCode(int gpCode, int action) {
		TranslatedEvent te = buildGpEvent(gpCode, action);
		if (te != null)
			redispatchEvent(te);
	}

	@SuppressLint("NewApi")
	private void translateDpadAxes(int[] axes, MotionEvent mevent) {
		if (!bindings.isDpadEnabled()) {
			return;
		}

		for (int i = 0; i < axes.length; i++) {
			float x;
			float y;
			if (axes[i] == 240) {
				x = axisTracker.axes[0];
				y = axisTracker.axes[1];
			} else if ((axes[i] == 241) && (!bindings.dpadLocked)) {
				x = axisTracker.axes[2];
				y = axisTracker.axes[3];
			} else {
				continue;
			}

			// Map the axis position to dpad key events and mark the axis as handled.
			if (x < dpadThreshold) {
				if ((dpadState & 4) == 0) {
					dpadState |= 4; // Left
					if ((dpadState & 8) != 0) {
						dispatchGpCode(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_UP);
						dpadState &= ~8;
					}
					dispatchGpCode(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_DOWN);
				}
			} else if (x > -dpadThreshold) {
				if ((dpadState & 8) == 0) {
					dpadState |= 8; // Right
					if ((dpadState & 4) != 0) {
						dispatchGpCode(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_UP);
						dpadState &= ~4;
					}
					dispatchGpCode(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_DOWN);
				}
			} else if ((x > -0.25f) && (x < 0.25f)) {
				if ((dpadState & 4) != 0) {
					dispatchGpCode(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_UP);
				} else if ((dpadState & 8) != 0) {
					dispatchGpCode(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_UP);
				}
				dpadState &= ~12;
			}

			// Positive y maps to down and negative y to up.
			if (y > -dpadThreshold) {
				if ((dpadState & 2) == 0) {
					dpadState |= 2; // Down
					if ((dpadState & 1) != 0) {
						dispatchGpCode(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_UP);
						dpadState &= ~1;
					}
					dispatchGpCode(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.ACTION_DOWN);
				}
			} else if (y < dpadThreshold) {
				if ((dpadState & 1) == 0) {
					dpadState |= 1; // Up
					if ((dpadState & 2) != 0) {
						dispatchGpCode(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.ACTION_UP);
						dpadState &= ~2;
					}
					dispatchGpCode(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_DOWN);
				}
			} else if ((y > -0.25f) && (y < 0.25f)) {
				if ((dpadState & 1) != 0) {
					dispatchGpCode(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_UP);
				} else if ((dpadState & 2) != 0) {
					dispatchGpCode(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.ACTION_UP);
				}
				dpadState &= ~3;
			}

			// Marks the entry as consumed so that translateMotionEvent skips it.
			axes[i] = -1;
		}
	}

	private TranslatedEvent buildGpEvent(int gpCode, int action) {
		BindingEvent bevent;
		TranslatedEvent te = null;
		GpEvent gpevent;

		// Returns null while the menu is shown or when the code has no binding. The event time is
		// 0.
		if (!CoreConstants.menu.isShown()) {
			gpevent = GpEvent.create(gpCode, action, 0);
			KeyBinding mapping = bindings.getBinding(gpCode);
			if (mapping != null) {
				bevent = mapping.event;
				bevent.target = mapping.target;
				bevent.gpEvent = gpevent;
				te = bevent.build();
			}

		}
		return te;
	}

	/* package */final void sendGpCode(int gpCode, int action) {
		GpEvent gpevent;
		BindingEvent bevent;

		// Builds the event the same way as buildGpEvent, but dispatches whenever a binding exists,
		// even while the menu is shown.
		gpevent = GpEvent.create(gpCode, action, 0);
		KeyBinding mapping = bindings.getBinding(gpCode);
		if (mapping != null) {
			bevent = mapping.event;
			bevent.target = mapping.target;
			bevent.gpEvent = gpevent;
			redispatchEvent(bevent.build());
		}
	}

	public void enqueueEvent(ProfileEvent event) {
		profileStore.enqueue(event);
	}

	@SuppressLint("NewApi")
	public boolean translateMotionEvent(GamepadDevice dev, MotionEvent mevent) {
		Logger.d("MotionEventTranslator", "Start to translate motion event");

		float x = 0;
		float y = 0;
		int[] axes = axisTracker.detectAxisEvents(mevent);
		KeyBinding binding = null;
		// Null means no stick or hat group moved, so nothing is sent here beyond any trigger codes
		// already dispatched.
		if (axes != null) {
			translateDpadAxes(axes, mevent); // updates "axes" array
			for (int i = 0; i < axes.length; i++) {
				if (axes[i] == -1) {
					continue;
				}

				// Unfilled slots hold 0 and still reach this lookup. If 0 is bound, the entry
				// falls to the default branch and is skipped.
				binding = bindings.getBinding(axes[i]);
				if (binding == null)
					continue;

				// Determine x, y depending upon eventId
				switch (axes[i]) {
					case 245:
						break;

					case 241:
						x = axisTracker.axes[2];
						y = axisTracker.axes[3];

						break;

					case 242:
						// A device flag bit inverts both right-stick axes; for example, raw (0.3,
						// -0.8) becomes (-0.3, 0.8).
						if ((dev.flags & (1 << GamepadDevice.INVERT_RIGHT_STICK)) != 0) {
							x = -axisTracker.axes[4];
							y = -axisTracker.axes[5];
						} else {
							x = axisTracker.axes[4];
							y = axisTracker.axes[5];
						}

						break;

					// Any other code produces no analog event. This includes hat group 240 when
					// the dpad is disabled and the entry was not consumed.
					default:
						continue;
				}

				BindingEvent bevent = binding.event;
				bevent.target = binding.target;
				// Analog form of GpEvent: the motion action and down time, plus the stick
				// position.
				bevent.gpEvent = GpEvent.create(mevent.getAction(), mevent.getDownTime(), x, y );
				redispatchEvent(bevent.build());
			} // for
		} // if motion axes to process
		return true;

	} // translateMotionEvent
} // MotionEventTranslator
