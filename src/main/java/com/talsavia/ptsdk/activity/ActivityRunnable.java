/*
 * Runnable that shows the activity's main menu when it runs.
 */
package com.talsavia.ptsdk.activity;

class ActivityRunnable implements Runnable {

    final PTMainActivity activity;

    ActivityRunnable(PTMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.showMainMenu();
    }
}
