/*
 * Click handler that puts the activity in the focused state (8 is View.GONE, 0 is View.VISIBLE)
 * and then either launches the installed game or starts downloading it. For a missing package it
 * builds a DownloadView and an ApkDownloader reporting to ActivityDownloadListener, saves to
 * pt.apk in the parent of the files directory, requests the package info from AppConfig.server and
 * shows the progress view as an overlay.
 */
package com.talsavia.ptsdk.activity;

import android.view.View;

import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.util.ApkDownloader;
import com.talsavia.ptsdk.util.AppUtils;
import com.talsavia.ptsdk.ui.DownloadView;

class InstallClickListener implements View.OnClickListener {
    final PTMainActivity activity;

    InstallClickListener(PTMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.uiState = PTMainActivity.UI_STATE_FOCUSED;
        this.activity.startGameShadow.setVisibility(8);
        this.activity.startGameButton.setVisibility(0);
        this.activity.moreGameButton.setVisibility(8);
        // Once an earlier click has set apkDownloader, later clicks only change the buttons.
        if (this.activity.apkDownloader == null) {
            if (AppUtils.isPackageInstalled(this.activity, "com.talsavia.ptgame")) {
                this.activity.launchActivity("com.talsavia.ptgame", "com.talsavia.ptgame.MainActivity");
            } else {
                this.activity.progressTracker = new DownloadView(this.activity, this.activity.mainHandler, null);
                ActivityDownloadListener externalListener = new ActivityDownloadListener(this.activity);
                this.activity.apkDownloader = new ApkDownloader(this.activity, externalListener);
                this.activity.apkDownloader.setSavePath(this.activity.getFilesDir().getParent() + "/pt.apk");
                this.activity.apkDownloader.fetchInfo(AppConfig.server + "/resource/ptsdk/?channel=gamehub");
                this.activity.addOverlay(this.activity.progressTracker);
            }
        }
    }
}
