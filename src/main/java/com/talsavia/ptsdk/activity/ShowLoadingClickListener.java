/*
 * Click handler with the same steps as RetryClickListener: main-menu state, start-game shadow and
 * more-game button shown, the other two hidden, then launchMainActivity when cycleBackground
 * returns true.
 */
package com.talsavia.ptsdk.activity;

import android.view.View;

class ShowLoadingClickListener implements View.OnClickListener {
    final PTMainActivity activity;

    ShowLoadingClickListener(PTMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.uiState = PTMainActivity.UI_STATE_MAIN_MENU;
        this.activity.moreGameShadow.setVisibility(8);
        this.activity.startGameShadow.setVisibility(0);
        this.activity.moreGameButton.setVisibility(0);
        this.activity.startGameButton.setVisibility(8);
        if (this.activity.cycleBackground()) {
            this.activity.launchMainActivity();
        }
    }
}
