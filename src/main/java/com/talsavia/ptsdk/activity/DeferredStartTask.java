/*
 * Runnable that shows the activity's main menu, but only while no overlay is showing and uiReady
 * is still false.
 */
package com.talsavia.ptsdk.activity;

class DeferredStartTask implements Runnable {
    final PTMainActivity activity;

    DeferredStartTask(PTMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (this.activity.currentOverlay == null && !this.activity.uiReady) {
            this.activity.showMainMenu();
        }
    }
}
