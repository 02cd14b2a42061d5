/*
 * Connection callback that opens the activity's main screen through launchMainActivity when a
 * client connects; a disconnect does nothing.
 */
package com.talsavia.ptsdk.activity;

import com.talsavia.ptsdk.remote.ConnectionCallback;

public class ActivityCallbackImpl implements ConnectionCallback {

    final PTMainActivity activity;

    public ActivityCallbackImpl(PTMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClientConnected() {
        activity.launchMainActivity();
    }

    @Override
    public void onClientDisconnected() {
    }
}
