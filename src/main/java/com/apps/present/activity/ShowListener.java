/*
 * When the dialog appears, writes one stat row for the first ad of the owner's full appList,
 * tagged with code 7.
 */
package com.apps.present.activity;

import android.content.DialogInterface;

import com.apps.present.AppConfig;
import com.apps.present.util.AdDatabase;

class ShowListener implements DialogInterface.OnShowListener {
	final AppGridActivity owner;
	ShowListener(AppGridActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onShow(DialogInterface dialog) {
		// A null list, a null array or an empty array returns before the database is opened, so no
		// stat is written.
		if (this.owner.appList == null
				|| this.owner.appList.ads == null
				|| this.owner.appList.ads.length < 1) {
			return;
		}

		AdDatabase db = AdDatabase.create(AppConfig.context);
		try {
			// 写入统计数据库
			db.insertStat(owner.appList.ads[0], String
					.valueOf(7));
		} catch (ArrayIndexOutOfBoundsException e) {
		}
	}
}
