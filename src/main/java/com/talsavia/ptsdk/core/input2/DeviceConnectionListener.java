/*
 * Reacts to gamepad connects and disconnects. Each event posts a what=1 message with a status text
 * to the shared handler, then reports event code 2 with the current KeyMapper state.
 */
package com.talsavia.ptsdk.core.input2;

import android.os.Message;

import com.talsavia.ptsdk.core.common.CoreConstants;

public class DeviceConnectionListener implements DeviceStateListener {

	@Override
	public int getPriority() {
		return 2990;// 设备连接状态对应的优先级
	}

	@Override
	public void onConnected() {
		Message msg = Message.obtain();
		msg.what = 1;
		msg.obj = "新手柄已连接";
		CoreConstants.handler.sendMessage(msg);

		CoreConstants.statsReporter.report(
				2,
				KeyMapper.getInstance().getState());
	}

	@Override
	public void onDisconnected() {
		Message msg = Message.obtain();
		msg.what = 1;
		msg.obj = "手柄已拔出";
		CoreConstants.handler.sendMessage(msg);

		CoreConstants.statsReporter.report(
				2,
				KeyMapper.getInstance().getState());
	}

}
