package com.talsavia.ptsdk.core.menu;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talsavia.ptsdk.core.BindingTable;
import com.talsavia.ptsdk.core.common.CoreConstants;

/**
 * The in-game menu: a view over the game (CoreConstants.menu) that the MENU key, START and the
 * remote's menu command open, and BACK closes.
 */
public class MenuManager {
	private static MenuManager instance;
	private Activity activity;

	public static synchronized MenuManager getInstance() {
		if (instance == null) {
			instance = new MenuManager();
		}
		return instance;
	}

	/** Builds the menu view over the given activity. */
	public void setActivity(Activity activity) {
		TextView view = new TextView(activity);
		view.setText("游戏菜单\n按返回键继续游戏");
		view.setTextSize(30);
		view.setTextColor(Color.WHITE);
		view.setBackgroundColor(0xCC000000);
		view.setGravity(Gravity.CENTER);
		view.setVisibility(View.GONE);
		this.activity = activity;
		CoreConstants.menu = view;
	}

	/** Opens the menu on a press (action down). */
	public void open(int action) {
		if (action == KeyEvent.ACTION_DOWN) {
			setVisible(View.VISIBLE);
		}
	}

	/** Shows (View.VISIBLE) or hides the menu, on the main thread; it is put over the content first. */
	public void setVisible(final int visibility) {
		CoreConstants.handler.post(new Runnable() {
			@Override
			public void run() {
				if (CoreConstants.menu.getParent() == null) {
					activity.addContentView(CoreConstants.menu, new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
				CoreConstants.menu.setVisibility(visibility);
				BindingTable.getInstance().setState(visibility == View.VISIBLE ? 0 : 1);
			}
		});
	}
}
