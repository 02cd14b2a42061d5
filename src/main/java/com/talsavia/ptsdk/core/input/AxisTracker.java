/*
 * Reads eight gamepad axis values from each motion event, compares them with the last reported
 * values, and tells the motion translator which axis groups moved. The left pair, right pair and
 * hat pair are reported as group codes 241, 242 and 240 in the returned array. The two trigger
 * axes become press and release codes 243 and 244, which are sent straight through the
 * translator's sendGpCode. The tracker keeps its own per-axis memory between calls, so one
 * instance must see every event from its device in order.
 */
package com.talsavia.ptsdk.core.input;

import android.annotation.SuppressLint;
import android.view.MotionEvent;

class AxisTracker {
    /**
     * Gives access to the translator's key mapper for axis lookup, and receives the trigger codes.
     */
    final MotionEventTranslator translator;

    /**
     * Trigger states start at 1 (released) and 0 means pressed. The state itself is sent as the
     * action, so these values line up with KeyEvent.ACTION_DOWN (0) and ACTION_UP (1).
     */
    private int thumbLeftState;
    private int thumbRightState;

    private float lastLeftX;
    private float lastLeftY;
    private float spareX;
    private float spareY;

    private float lastRightX;
    private float lastRightY;

    private float lastHatX;
    private float lastHatY;

    /**
     * Latest raw values, refreshed on every call and read by MotionEventTranslator: indices 0-1
     * are the hat pair, 2-3 the left pair, 4-5 the right pair and 6-7 the triggers.
     */
    public float[] axes;

    AxisTracker(MotionEventTranslator motionEventTranslator) {
        this.thumbLeftState = 1;
        this.thumbRightState = 1;
        this.lastLeftX = 0.0F;
        this.lastLeftY = 0.0F;
        this.spareX = 0.0F;
        this.spareY = 0.0F;
        this.lastRightX = 0.0F;
        this.lastRightY = 0.0F;
        this.lastHatX = 0.0F;
        this.lastHatY = 0.0F;
        this.axes = new float[8];
        this.translator = motionEventTranslator;
    }

    @SuppressLint({"NewApi"})
    public int[] detectAxisEvents(MotionEvent mevent) {
        // Holds at most three group codes. Unused slots stay 0, and callers walk the whole array,
        // so they must tolerate those zeros.
        int[] tmpAxes = new int[5];
        boolean triggerUp = false;
        int cur = 0;
        boolean hasMotion = false;
        // The per-device mapper turns each logical axis id into the actual axis to read, so which
        // physical axis fills each slot depends on the device.
        this.axes[2] = mevent.getAxisValue((this.translator.gpMapper.getAxisIndex(mevent.getDeviceId(), 0)));
        this.axes[3] = mevent.getAxisValue((this.translator.gpMapper.getAxisIndex(mevent.getDeviceId(), 1)));
        this.axes[4] = mevent.getAxisValue((this.translator.gpMapper.getAxisIndex(mevent.getDeviceId(), 11)));
        this.axes[5] = mevent.getAxisValue((this.translator.gpMapper.getAxisIndex(mevent.getDeviceId(), 14)));
        this.axes[6] = mevent.getAxisValue((this.translator.gpMapper.getAxisIndex(mevent.getDeviceId(), 17)));
        this.axes[7] = mevent.getAxisValue((this.translator.gpMapper.getAxisIndex(mevent.getDeviceId(), 18)));
        this.axes[0] = mevent.getAxisValue((this.translator.gpMapper.getAxisIndex(mevent.getDeviceId(), 15)));
        this.axes[1] = mevent.getAxisValue((this.translator.gpMapper.getAxisIndex(mevent.getDeviceId(), 16)));
        /*
         * Reduce the send count of motion events: only report axes that moved noticeably.
         */
        if (Math.abs(this.axes[2] - this.lastLeftX) > 0.06F) {
            triggerUp = true;
            // Only the axis that passed the 0.06 band updates its stored value. For example, with
            // last 0.00, a new 0.05 is ignored and last stays 0.00; a new 0.07 reports the group
            // and stores 0.07.
            this.lastLeftX = this.axes[2];
        }
        if (Math.abs(this.axes[3] - this.lastLeftY) > 0.06F) {
            triggerUp = true;
            this.lastLeftY = this.axes[3];
        }
        if (triggerUp) {
            hasMotion = true;
            tmpAxes[cur++] = 241;
        }
        triggerUp = false;
        if (Math.abs(this.axes[4] - this.lastRightX) > 0.06F) {
            triggerUp = true;
            this.lastRightX = this.axes[4];
        }
        if (Math.abs(this.axes[5] - this.lastRightY) > 0.06F) {
            triggerUp = true;
            this.lastRightY = this.axes[5];
        }
        if (triggerUp) {
            hasMotion = true;
            tmpAxes[cur++] = 242;
        }
        boolean triggerEvent = false;
        // Hysteresis: the trigger presses above 0.7 and releases below 0.4. A value such as 0.5
        // keeps whatever state is current, so a trigger hovering near one threshold does not send
        // repeated codes.
        if ((this.axes[6] > 0.7F) && (this.thumbLeftState == 1)) {
            this.thumbLeftState = 0;
            triggerEvent = true;
        } else if ((this.axes[6] < 0.4F) && (this.thumbLeftState == 0)) {
            this.thumbLeftState = 1;
            triggerEvent = true;
        }
        if (triggerEvent) {
            this.translator.sendGpCode(243, this.thumbLeftState);
        }
        triggerEvent = false;
        if ((this.axes[7] > 0.7F) && (this.thumbRightState == 1)) {
            this.thumbRightState = 0;
            triggerEvent = true;
        } else if ((this.axes[7] < 0.4F) && (this.thumbRightState == 0)) {
            this.thumbRightState = 1;
            triggerEvent = true;
        }
        if (triggerEvent) {
            this.translator.sendGpCode(244, this.thumbRightState);
        }
        triggerUp = false;
        if (Math.abs(this.axes[0] - this.lastHatX) > 0.06F) {
            triggerUp = true;
            this.lastHatX = this.axes[0];
        }
        if (Math.abs(this.axes[1] - this.lastHatY) > 0.06F) {
            triggerUp = true;
            this.lastHatY = this.axes[1];
        }
        if (triggerUp) {
            hasMotion = true;
            tmpAxes[cur++] = 240;
        }
        // Returns null when no stick or hat group moved, even if a trigger code was already sent
        // above.
        if (!hasMotion) {
            return null;
        }
        return tmpAxes;
    }
}
