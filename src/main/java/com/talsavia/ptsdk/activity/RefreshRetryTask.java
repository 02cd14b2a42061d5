/*
 * Runnable that ActivityCallback posts on disconnect; it only reloads the activity's background
 * image.
 */
package com.talsavia.ptsdk.activity;

class RefreshRetryTask implements Runnable {
    final ActivityCallback callback;

    RefreshRetryTask(ActivityCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.activity.loadBackgroundImage();
    }
}
