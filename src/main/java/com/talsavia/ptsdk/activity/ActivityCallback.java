/*
 * Listens for device connect and disconnect and, on either, posts a task to the activity's
 * mainHandler that reloads the background image; getPriority returns the fixed value 2998.
 */
package com.talsavia.ptsdk.activity;

import com.talsavia.ptsdk.core.input2.DeviceStateListener;

public class ActivityCallback implements DeviceStateListener {
    final PTMainActivity activity;

    public ActivityCallback(PTMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConnected() {
        this.activity.mainHandler.post(new RefreshTask(this));
    }

    @Override
    public int getPriority() {
        return 2998;
    }

    @Override
    public void onDisconnected() {
        this.activity.mainHandler.post(new RefreshRetryTask(this));
    }
}
