/*
 * Hands key, touch and generic motion events to a dedicated high-priority thread that injects them
 * with Instrumentation. Each inject method only enqueues a message; its what code (3, 1 or 2)
 * selects the matching branch in InjectHandler.
 */
package com.talsavia.ptsdk.core.input;

import android.app.Instrumentation;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.talsavia.ptsdk.util.Logger;

public class EventInjector {
	/**
	 * Instrumentation's synchronous send methods refuse calls from the app's main thread, so they
	 * are run on the worker.
	 */
	static Instrumentation instrumentation = new Instrumentation();

	private static EventInjector instance;

	private InjectHandler handler;
	private HandlerThread handlerThread = new HandlerThread("InjectEvent",
			Process.THREAD_PRIORITY_URGENT_AUDIO);

	public EventInjector() {
		// The thread must be started before getLooper, otherwise there is no looper for the
		// handler.
		handlerThread.start();
		handler = new InjectHandler(this, handlerThread.getLooper());
	}

	public static EventInjector getInstance() {
		// The instance is created lazily on first use.
		if (null == instance) {
			instance = new EventInjector();
		}
		return instance;
	}

	public void injectKeyEvent(KeyEvent keyEvent) {
		Message msg = Message.obtain();
		msg.what = 3;
		msg.obj = keyEvent;
		handler.sendMessage(msg);
	}

	public void injectTouchEvent(MotionEvent motionEvent) {
		Message msg = Message.obtain();
		msg.what = 1;
		msg.obj = motionEvent;
		handler.sendMessage(msg);
	}

	public void injectGenericMotionEvent(MotionEvent motionEvent) {
		Logger.d("injectGenericMotionEvent------>", "source=" + motionEvent.getSource() + ", devid=" + motionEvent.getDeviceId());
		Message msg = Message.obtain();
		msg.what = 2;
		msg.obj = motionEvent;
		handler.sendMessage(msg);
	}
}
