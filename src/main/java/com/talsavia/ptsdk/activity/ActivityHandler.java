/*
 * Runs each message sent to the activity's main handler as a UI step on PTMainActivity, chosen by
 * msg.what. Update failures show a text picked by arg1. Download progress goes to the current
 * overlay or to progressTracker. A finished update shows the main menu no sooner than 4 seconds
 * after upgradeStartTime. A downloaded APK is installed and the activity then finishes. Codes 2006
 * and 2007 remove progressTracker and clear apkDownloader.
 */
package com.talsavia.ptsdk.activity;

import android.os.Handler;
import android.os.Message;

import com.talsavia.ptsdk.util.AppUtils;
import com.talsavia.ptsdk.util.Logger;
import com.talsavia.ptsdk.ui.DownloadTask;
import com.talsavia.ptsdk.ui.DownloadWorker;

import java.io.File;

class ActivityHandler extends Handler {

    final PTMainActivity activity;

    ActivityHandler(PTMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        int what = msg.what;
        Logger.d("PTHandler", "handleMessage, msg=" + msg.what);

        switch (what) {

            case 3001:
                Logger.d("PTHandler", "Download Err: " + msg.arg1);
                if (msg.arg1 == 1) {
                    activity.showUpdateFailure("文件校验错误");
                } else if (msg.arg1 == 1) {
                    activity.showUpdateFailure("网络错误");
                } else if (msg.arg1 == 3) {
                    activity.showUpdateFailure("文件读写错误");
                } else {
                    activity.showUpdateFailure("网络错误");
                }
                break;
            case 2001:
                Logger.d("PTHandler", "DownloadUrl: " + activity.pendingUrl + ", Size: " + activity.minFreeBytes);
                // A null pendingUrl means there is nothing to download, so resources are upgraded
                // at once; otherwise a DownloadTask overlay is added, wired to this same handler.
                if (activity.pendingUrl == null) {
                    activity.upgradeResources();
                } else {
                    activity.addOverlay(
                            new DownloadTask(activity, activity.mainHandler, new DownloadTaskListener(activity)));
                }
                break;
            case 2003:
                Logger.d("PTHandler", "Download Start: " + msg.arg1);
                break;
            case 2002:
                Logger.d("PTHandler", "Progress: " + msg.arg1 + "/" + msg.arg2);
                    /* update the progress */
                if (activity.currentOverlay != null) {
                    // The cast requires currentOverlay to be a DownloadWorker. A zero total in
                    // arg2 is replaced by 1 of 100, so setProgress never receives a zero total.
                    if (msg.arg2 == 0) {
                        ((DownloadWorker) activity.currentOverlay).setProgress(1L, 100L);
                    } else {
                        ((DownloadWorker) activity.currentOverlay).setProgress(msg.arg1, msg.arg2);
                    }
                }
                break;

            case 1688:
                Logger.d("PTHandler", "Update finished!!");
                long last = System.currentTimeMillis() - activity.upgradeStartTime;

                // For example, if 1500 ms have passed, the menu is posted 2500 ms later, so the
                // update screen stays up for at least 4000 ms in all.
                if (last > 4000L) {
                    activity.showMainMenu();
                } else {
                    activity.postDelayedTask(4000L - last);
                }

                break;

            case 2004:
                Logger.d("PTHandler", "Install APK: " + msg.arg1);

				 /* 
				 * Rename the tmp file if possible.
				 */
                File f = new File(PTMainActivity.upgradeDir + PTMainActivity.apkFileName + "_tmp");
                // If a file with the _tmp suffix exists, it is renamed to the plain name, which is
                // the path passed to installApk below.
                if (f.exists()) {
                    f.renameTo(new File(PTMainActivity.upgradeDir + PTMainActivity.apkFileName));
                }

                AppUtils.installApk(PTMainActivity.upgradeDir + PTMainActivity.apkFileName);

                // The activity closes right after the install is started.
                activity.finish();
                break;

            case 2006:
                activity.removeOverlay(activity.progressTracker);
                // Clearing apkDownloader lets UpdateButtonListener start a new download on the
                // next click.
                activity.apkDownloader = null;
                break;

            case 2005:

                if (msg.obj != null) {
                    activity.progressTracker.setDownloadedSize((Float) msg.obj);
                }
                break;

            case 2007:
                activity.removeOverlay(activity.progressTracker);
                activity.apkDownloader = null;
                activity.showDownloadError();
                break;


            default:
                // DO NOTHING.
                break;
        }
    }
}
