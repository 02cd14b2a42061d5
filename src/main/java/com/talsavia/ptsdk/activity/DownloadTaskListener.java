/*
 * Handles the end of a download for a PTMainActivity. On success it swaps the current overlay for
 * a DownloadWorker overlay and checks the APK at upgradeDir + apkFileName. If that file is already
 * present and verifies against apkSign, it installs it and finishes the activity; otherwise it
 * starts the update thread. On failure it removes the overlay and calls upgradeResources.
 */
package com.talsavia.ptsdk.activity;

import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.util.AppUtils;
import com.talsavia.ptsdk.util.FileVerifier;
import com.talsavia.ptsdk.util.Logger;
import com.talsavia.ptsdk.ui.DownloadCallback;
import com.talsavia.ptsdk.ui.DownloadWorker;

import java.io.File;

class DownloadTaskListener implements DownloadCallback {
    final PTMainActivity activity;

    DownloadTaskListener(PTMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadComplete() {
        this.activity.removeOverlay(this.activity.currentOverlay);
        this.activity.addOverlay(new DownloadWorker(this.activity, this.activity.mainHandler, new FinishListener(this.activity)));
        // A null upgradeDir ends here with the failure message, before any path is built from it.
        if (PTMainActivity.upgradeDir == null) {
            this.activity.showUpdateFailure("存储空间不足");
            return;
        }
        Logger.debug(PTMainActivity.logTag, "FileSize:" + this.activity.minFreeBytes + ", Download Path:" + PTMainActivity.upgradeDir);
        // Only a file that exists is verified; when there is none, the code skips straight to the
        // update thread.
        if (new File(PTMainActivity.upgradeDir + PTMainActivity.apkFileName).exists()) {
            if (FileVerifier.verify(this.activity.apkSign, PTMainActivity.upgradeDir + PTMainActivity.apkFileName)) {
                AppUtils.installApk(PTMainActivity.upgradeDir + PTMainActivity.apkFileName);
                this.activity.finish();
                return;
            }
            // An APK that fails verification is cleared, together with other cached APKs under
            // apkPrefix, before a new download starts.
            AppUtils.removeCachedApks(PTMainActivity.upgradeDir, AppConfig.apkPrefix);
        }
        this.activity.startApkUpdateThread();
    }

    @Override
    public void onDownloadFailed() {
        this.activity.removeOverlay(this.activity.currentOverlay);
        this.activity.upgradeResources();
    }
}
