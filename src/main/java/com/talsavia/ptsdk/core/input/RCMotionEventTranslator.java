/*
 * Receives remote-controller input already split into buttons, sticks, trackpad deltas, touch
 * points and custom buttons, and turns each into routed events. Buttons always go through the
 * binding table, and sticks do too in emulator run mode; outside that mode sticks become generic
 * motion events. Trackpad deltas move a shared virtual mouse. Touch data becomes type 12 touch
 * sequences, with the overlay updated for multi-touch. Every method returns true.
 */
package com.talsavia.ptsdk.core.input;

import android.annotation.SuppressLint;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.core.BindingTable;
import com.talsavia.ptsdk.core.EventFactory;
import com.talsavia.ptsdk.core.KeyBinding;
import com.talsavia.ptsdk.core.control.BindingEvent;
import com.talsavia.ptsdk.core.control.ProfileStore;
import com.talsavia.ptsdk.core.event.GpEvent;
import com.talsavia.ptsdk.core.event.TranslatedEvent;
import com.talsavia.ptsdk.core.input2.VirtualMouseController;
import com.talsavia.ptsdk.remote.TouchOverlay;
import com.talsavia.ptsdk.util.Logger;

public class RCMotionEventTranslator extends BaseEventTranslator {

    private BindingTable keyBindings = BindingTable.getInstance();
    @SuppressWarnings("unused")
    private ProfileStore profileStore = ProfileStore.getInstance();

    private VirtualMouseController virtualMouse = VirtualMouseController.getInstance();
    private TouchOverlay touchOverlay = TouchOverlay.getInstance();

    public RCMotionEventTranslator() {
    }

    public boolean translateButton(int gpcode, int event) {
        Logger.d("RCMotionEventTranslator","Start to translate gpcode=" + gpcode + ", event=" + event);
        TranslatedEvent te = null;

        KeyBinding binding = keyBindings.getBinding(gpcode);
        if (binding != null) {
            BindingEvent bevent = binding.event;
            bevent.target = binding.target;
            // Uses the current uptime as the timestamp, since no event time is passed in.
            bevent.gpEvent = GpEvent.create(gpcode, event, SystemClock.uptimeMillis());
            te = bevent.build();
            redispatchEvent(te);
        }
        return true;
    }

    @SuppressLint("NewApi")
    public boolean translateStick(int trackpadId, int axisEventType, float xf, float yf) {
        Logger.d("RCMotionEventTranslator","Start to translate to stick event, gpCode=" + axisEventType + ", xf=" + xf + ", yf=" + yf);
        TranslatedEvent te;

        if (AppConfig.runMode == AppConfig.modeEmu) {
            KeyBinding binding = keyBindings.getBinding(axisEventType);
            if (binding == null) {
                return true;
            }
            BindingEvent bevent = binding.event;
            bevent.target = binding.target;
            bevent.gpEvent = GpEvent.create(2, SystemClock.uptimeMillis(), xf, yf);
            te = bevent.build();
        } else {
            // Outside emulator mode the stick becomes a type 4 generic motion event, which
            // redispatchEvent hands to the emulator interface.
            te = new TranslatedEvent(4, EventFactory.createStick(trackpadId, xf, yf), null);
        }
        redispatchEvent(te);
        return true;
    }

    public boolean translateTrackpad(int trackpadId, int xRel, int yRel) {
        if (AppConfig.touchEnabled) {
            // The mouse moves only for a non-zero delta while the binding table is in state 1, the
            // state BaseEventTranslator sets when the menu closes. The mouse state is reset to 0
            // after each flush.
            if ( ( xRel != 0 || yRel != 0 ) && keyBindings.getState() == 1) {
                virtualMouse.move(xRel, yRel);
                virtualMouse.flush();
                virtualMouse.state = 0;
            }
        }
        return true;
    }

    public boolean translateTouchPoint(int trackpadId, int x, int y, int action) {
        boolean ret = true;

        MotionEvent[] mes = EventFactory.createTouch(300, x, y, action);
        TranslatedEvent te = new TranslatedEvent(12, mes, null);
        redispatchEvent(te);

        return ret;
    }

    public boolean translateMultiTouch(int trackpadId, int action, int[] downs, int[] xs,
            int[] ys) {
        boolean ret = true;
        // downs, xs and ys are parallel arrays indexed together. The count comes from downs, so xs
        // and ys need at least that many entries.
        int count = downs.length;

        // The overlay is updated before any of the events are routed.
        touchOverlay.updatePositions(downs, xs, ys, action);

        for (int i = 0; i < count; i++) {
            // Each entry becomes its own type 12 sequence and is routed separately, not merged
            // into one multi-pointer event.
            MotionEvent[] mes = EventFactory.createTouch(downs[i], xs[i], ys[i], action);
            TranslatedEvent te = new TranslatedEvent(12, mes, null);
            redispatchEvent(te);
        }

        return ret;
    }

    public boolean translateCustomEvent(int trackpadId, int btnCode, int downup) {
        boolean ret = true;
        if (AppConfig.touchEnabled) {
            // Code 250 replays the virtual mouse's events for the given down or up, and 251 is
            // treated as button code 4. Both do nothing unless touch is enabled.
            if (btnCode == 250) {
                MotionEvent mes[] = virtualMouse.getEvents(downup);
                TranslatedEvent te = new TranslatedEvent(12, mes, null);
                redispatchEvent(te);
            } else if (btnCode == 251) {
                ret = translateButton(4, downup);
            }
        }
        return ret;
    }
}
