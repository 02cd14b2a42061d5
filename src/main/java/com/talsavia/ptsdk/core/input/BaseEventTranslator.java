/*
 * Routes a TranslatedEvent to its final target according to the event type and the global run and
 * input modes. While the menu is shown, key events take the menu path. Otherwise they go to the
 * emulator interface, the activity's dispatch methods or the background EventInjector. Touch,
 * generic motion and touch sequences make the same direct-versus-injector choice. Subclasses build
 * events from bindings and call redispatchEvent, sharing the key mapper and activity held here.
 */
package com.talsavia.ptsdk.core.input;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.core.BindingTable;
import com.talsavia.ptsdk.core.common.CoreConstants;
import com.talsavia.ptsdk.core.event.TranslatedEvent;
import com.talsavia.ptsdk.core.input2.KeyMapper;
import com.talsavia.ptsdk.emu.PEInterface;
import com.talsavia.ptsdk.util.Logger;

public class BaseEventTranslator {
	/**
	 * Shared mapper singleton used by subclasses; AxisTracker reaches it through
	 * MotionEventTranslator.
	 */
	protected KeyMapper gpMapper = KeyMapper.getInstance();
	/**
	 * Must be set through setActivity before any event is routed in direct input mode, because
	 * those branches call methods on it.
	 */
	protected Activity activity;
	private PEInterface emuInterface = PEInterface.getInstance();

	public BaseEventTranslator() {
		// Each translator construction makes sure the shared injector exists before any non-direct
		// routing uses it.
		CoreConstants.injector = EventInjector.getInstance();
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Only logs, so a key sent to the menu path goes no further.
	 */
	public void sendKeyEventToMenuView(KeyEvent keyEvent) {
		Logger.d("BaseEventTranslator", "sendKeyEventToMenuView: "+keyEvent.getKeyCode()+", "+keyEvent.getAction());
	}

	@SuppressLint("NewApi")
	public boolean redispatchEvent(TranslatedEvent translatedevent) {
		boolean ret = false;

		if (translatedevent != null) {
			Logger.d("BaseEventTranslator", "RedispatchEvent: EventType=" + translatedevent.type);
			switch (translatedevent.type) {
				case 1: // key event

					// While the menu is shown, every key event is consumed (ret becomes true).
					// Only back, the dpad keys, center and enter reach the menu path.
					if (CoreConstants.menu.isShown()) {
						switch (translatedevent.keyEvent.getKeyCode()) {
						case KeyEvent.KEYCODE_BACK:
						case KeyEvent.KEYCODE_DPAD_UP:
						case KeyEvent.KEYCODE_DPAD_DOWN:
						case KeyEvent.KEYCODE_DPAD_LEFT:
						case KeyEvent.KEYCODE_DPAD_RIGHT:
						case KeyEvent.KEYCODE_DPAD_CENTER:
						case KeyEvent.KEYCODE_ENTER:
							sendKeyEventToMenuView(translatedevent.keyEvent);
						
							try {
								// Blocks the calling thread for 100 ms before checking the menu's
								// visibility. If the menu has closed by then, the binding table is
								// switched to state 1.
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if (!CoreConstants.menu.isShown()) {
								BindingTable.getInstance().setState(1);
							}
							break;
						default:
							break;
						}

						ret = true;
					} else {
						// Outside emulator run mode, keys go to the emulator interface. In
						// emulator mode they go to the activity when input is direct, or are
						// queued to the injector thread otherwise.
						if (AppConfig.runMode != AppConfig.modeEmu) {
							emuInterface.injectEmuKey(translatedevent.keyEvent);
				            ret = true;
						} else {
							if (AppConfig.inputMode == AppConfig.modeDirect) {
								ret = activity.dispatchKeyEvent(translatedevent.keyEvent);
							} else {
								CoreConstants.injector.injectKeyEvent(translatedevent.keyEvent);
					            ret = true;
							}
						}

					}
					break;
				case 2: // touch event
					if (AppConfig.inputMode == AppConfig.modeDirect) {
						ret = activity.dispatchTouchEvent(translatedevent.motionEvent);
					} else {
						CoreConstants.injector.injectTouchEvent(translatedevent.motionEvent);
			            ret = true;
					}
					break;
				case 4: // generic motion event
                    Logger.d("redispatchEvent------>", "source=" + translatedevent.motionEvent.getSource() + ", devid=" + translatedevent.motionEvent.getDeviceId());
					if (AppConfig.runMode != AppConfig.modeEmu) {
						emuInterface.injectEmuMotion(translatedevent.motionEvent);
			            ret = true;
					} else {
						if (AppConfig.inputMode == AppConfig.modeDirect) {
							Logger.d("BaseEventTranslator", "redispatch-----> MotionEvent.deviceId:"+translatedevent.motionEvent.getDeviceId());
							ret = activity.dispatchGenericMotionEvent(translatedevent.motionEvent);
						} else {
							CoreConstants.injector.injectGenericMotionEvent(translatedevent.motionEvent);
				            ret = true;
						}
					}

					break;
				case 12: // touch sequence
					if (translatedevent.motionEvents != null) {
						for(MotionEvent me : translatedevent.motionEvents) {
							if (AppConfig.inputMode == AppConfig.modeDirect) {
								activity.dispatchTouchEvent(me);
							} else {
								CoreConstants.injector.injectTouchEvent(me);
							}
						}
					} else {
						// A type 12 event with no sequence is the only non-null event that returns
						// false.
						return false;
					}
					break;
				case 13: // touch sequence with a short delay between events
					for(MotionEvent me : translatedevent.motionEvents) {
						if (AppConfig.inputMode == AppConfig.modeDirect) {
							activity.dispatchTouchEvent(me);
						} else {
							CoreConstants.injector.injectTouchEvent(me);
						}
						try {
							// Sleeps 5 ms after each event of the sequence, so the caller blocks 5
							// ms per event.
							Thread.sleep(5);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					break;
				default:
                    break;
			}
		    // Overrides the branch results, so any non-null event reports true, including a direct
		    // dispatch the activity did not consume. A null event returns false.
		    ret = true;
		}
		return ret;
	}
}
