/*
 * Runs on its looper: for message 1 it loads the ad lists and, only if loading succeeded, builds
 * and shows the dialog; other codes are ignored.
 */
package com.apps.present.activity;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

@SuppressLint("Recycle")
class DialogHandler extends Handler {
	final AppGridActivity owner;
	DialogHandler(AppGridActivity owner) {
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 1:
				// 开始加载列表
				boolean success = owner.loadData();
				if (success) {
					this.owner.showDialog();
				}
				break;

			default:
				break;
		}
	}
}
