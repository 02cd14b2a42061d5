/*
 * Turns download events into messages on the activity's main handler: progress is sent as 2005
 * with the percent in obj, a failure as 2007, and an error as 2006. ActivityHandler turns these
 * into a progress update or the removal of the progress overlay. When the download info arrives,
 * it is stored on the activity and the APK download starts with the info's url and md5, saving to
 * pt.apk in the parent of the files directory.
 */
package com.talsavia.ptsdk.activity;

import android.os.Message;

import com.talsavia.ptsdk.util.AppUtils;
import com.talsavia.ptsdk.util.DownloadInfo;
import com.talsavia.ptsdk.util.DownloadListener;

class ActivityDownloadListener implements DownloadListener {

    final PTMainActivity activity;

    ActivityDownloadListener(PTMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgress(float percent) {
        Message cmd = Message.obtain();
        cmd.what = 2005;
        cmd.obj = percent;
        activity.mainHandler.sendMessage(cmd);
    }

    @Override
    public void onFailed(int errorCode) {
        Message cmd = Message.obtain();
        cmd.what = 2007;
        activity.mainHandler.sendMessage(cmd);
    }

    @Override
    public void onInfoReady(DownloadInfo info) {

        activity.downloadInfo = info;

        activity.apkDownloader.download(activity.downloadInfo.url,
                activity.getFilesDir().getParent()+"/pt.apk",
                activity.downloadInfo.md5);

    }

    @Override
    public void onError(String message) {
        AppUtils.installApk(message);

        Message cmd = Message.obtain();
        cmd.what = 2006;
        activity.mainHandler.sendMessage(cmd);
    }
}
