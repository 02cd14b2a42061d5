/*
 * Click handler for the update button. It first swaps the focus shadows and buttons. Then, unless
 * a download is already running, it either launches the installed game package or fetches the
 * download info and shows a DownloadView progress overlay. The download itself starts later, in
 * ActivityDownloadListener.onInfoReady.
 */
package com.talsavia.ptsdk.activity;

import android.util.Log;
import android.view.View;

import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.util.ApkDownloader;
import com.talsavia.ptsdk.util.AppUtils;
import com.talsavia.ptsdk.ui.DownloadView;

class UpdateButtonListener implements View.OnClickListener {

    final PTMainActivity activity;

    UpdateButtonListener(PTMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {

        // update UI
        activity.uiState = PTMainActivity.UI_STATE_FOCUSED;
        activity.moreGameShadow.setVisibility(View.VISIBLE);
        activity.startGameShadow.setVisibility(View.GONE);

        activity.startGameButton.setVisibility(View.VISIBLE);
        activity.moreGameButton.setVisibility(View.GONE);

        // A non-null apkDownloader means a download is in progress. It is cleared only on handler
        // codes 2006 and 2007, so until then clicks only update the UI.
        if (activity.apkDownloader != null) {
            return ;
        }

        if (AppUtils.isPackageInstalled(activity, "com.talsavia.ptgame")) {
            Log.e("ddddddddd","start apk");
            activity.launchActivity("com.talsavia.ptgame", "com.talsavia.ptgame.MainActivity");
            return ;
        }

        // progressTracker must be set before any listener event arrives, because the handler uses
        // it for codes 2005 to 2007.
        activity.progressTracker = new DownloadView(activity, activity.mainHandler, null);
        ActivityDownloadListener downloadListener = new ActivityDownloadListener(activity);

        activity.apkDownloader = new ApkDownloader(activity, downloadListener);
        activity.apkDownloader.setSavePath(activity.getFilesDir().getParent()+"/pt.apk");
        activity.apkDownloader.fetchInfo(AppConfig.server + "/resource/ptsdk/?channel=default");

        activity.addOverlay(activity.progressTracker);


    }
}
