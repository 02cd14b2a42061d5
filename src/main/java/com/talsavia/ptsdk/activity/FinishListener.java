/*
 * On completion, stops the APK update thread if one exists, removes the current overlay and then
 * upgrades resources.
 */
package com.talsavia.ptsdk.activity;

import com.talsavia.ptsdk.ui.CompletionListener;

class FinishListener implements CompletionListener {

    final PTMainActivity activity;

    FinishListener(PTMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFinished() {

        if (activity.apkUpdateThread != null) {
            activity.apkUpdateThread.stop();
        }

        activity.removeOverlay(activity.currentOverlay);

        activity.upgradeResources();

    }
}
