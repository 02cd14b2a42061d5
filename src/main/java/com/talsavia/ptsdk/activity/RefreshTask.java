/*
 * Runnable that ActivityCallback posts on connect; it only reloads the activity's background
 * image.
 */
package com.talsavia.ptsdk.activity;

class RefreshTask implements Runnable {
    final ActivityCallback callback;

    RefreshTask(ActivityCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.activity.loadBackgroundImage();
    }
}
