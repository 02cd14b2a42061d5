/*
 * Runs on the EventInjector worker looper and performs the synchronous injection for each queued
 * message. The message code chooses pointer, trackball or key injection, and the event itself
 * travels in msg.obj.
 */
package com.talsavia.ptsdk.core.input;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.talsavia.ptsdk.util.Logger;

class InjectHandler extends Handler {
    final EventInjector injector;

    public InjectHandler(EventInjector injector, Looper looper) {
        super(looper);
        this.injector = injector;
    }

    @Override
    public void handleMessage(Message msg) {
        Logger.i("InputEventInjector", "Instrumentation, msg.what=" + msg.what);
        switch (msg.what) {
            case 1: // touch event
                try {
                    // Each injection failure is caught and logged, so one rejected event does not
                    // stop the worker from handling later messages.
                    EventInjector.instrumentation.sendPointerSync((MotionEvent) msg.obj);
                } catch (Exception e) {
                    Logger.e("InputEventInjector", "Inject Touch Event Failed!!!");
                }
                break;
            case 2: // generic motion event
                try {
                    Logger.i("MSG_GENERIC_EVENT_A", "!!! src=" + ((MotionEvent)msg.obj).getSource() + ", devid=" + ((MotionEvent)msg.obj).getDeviceId());
                    // Generic motion events are sent through sendTrackballEventSync rather than
                    // the pointer path used for touch.
                    EventInjector.instrumentation.sendTrackballEventSync((MotionEvent) msg.obj);
                    Logger.i("MSG_GENERIC_EVENT_B", "!!! src=" + ((MotionEvent)msg.obj).getSource() + ", devid=" + ((MotionEvent)msg.obj).getDeviceId());
                } catch (Exception e) {
                    Logger.e("InputEventInjector", "Inject Generic Event Failed!!!");
                }
                break;
            case 3: // key event
                try {
                    EventInjector.instrumentation.sendKeySync((KeyEvent) msg.obj);
                } catch (Exception e) {
                    Logger.e("InputEventInjector", "Inject Key Event Failed!!!");
                }
                break;
            default:
                break;
        }
        // Runs for every message after the switch and reads msg.obj as an InputEvent, so each
        // message posted to this handler is expected to carry one.
        Logger.i("InputEventInjector", "Instrumentation events sync! src=" + ((InputEvent)msg.obj).getSource() + ", devid=" + ((InputEvent)msg.obj).getDeviceId());
    }
}
