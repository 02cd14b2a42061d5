package com.talsavia.ptsdk.core;

import android.app.Activity;

import com.talsavia.ptsdk.core.common.CoreConstants;
import com.talsavia.ptsdk.core.menu.MenuManager;
import com.talsavia.ptsdk.emu.PEInterface;
import com.talsavia.ptsdk.remote.RcManager;
import com.talsavia.ptsdk.remote.RcProcessor;

/**
 * The launcher's hook: binds the SDK to the launcher activity and starts the remote-control
 * server, so that phones can connect from the main menu.
 */
public class SdkManager {
	private static SdkManager instance;

	public static synchronized SdkManager getInstance() {
		if (instance == null) {
			instance = new SdkManager();
		}
		return instance;
	}

	public void bindActivity(Activity activity) {
		CoreConstants.activity = activity;
		MenuManager.getInstance().setActivity(activity);
		// PEInterface, RcManager and RcProcessor create one another when first used: starting
		// from PEInterface, as the game's translators do, makes one of each.
		PEInterface.getInstance();
		RcProcessor.getInstance().setActivity(activity);
		RcManager rc = RcManager.getInstance();
		rc.start();
		rc.setEnabled(true);
	}
}
