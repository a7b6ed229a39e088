/*
 * Reacts to three broadcasts. Screen unlock triggers a data upload, a version fetch, alarm
 * rescheduling and a present attempt. A package install that matches a recorded download reports
 * activation, launches the app, cancels its notification and records the install. A connectivity
 * change restarts LibraryService with "is_continue" set. The unlock and connectivity paths use
 * AppConfig.context rather than the context passed in, so that field must already be set.
 */
package com.apps.present;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.apps.present.ads.SyncScheduler;
import com.apps.present.util.AdDatabase;
import com.apps.present.util.Util;
import com.appspresent.LibraryService;

/**
 * 屏幕解锁、应用安装与网络变化广播接收者类
 *
 */

public class Receiver extends BroadcastReceiver {
    /**
     * One shared receiver instance that other code can register.
     */
    public static final BroadcastReceiver mReceiver = new Receiver();

    public void contextSet(Context context) {
        AppConfig.context = context;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            SyncScheduler.sendData();
            SyncScheduler.fetchVersion();
            SyncScheduler.scheduleUpdateAlarm(AppConfig.context);
            LibraryProvider provider = new LibraryProvider();
            provider.showPresent(AppConfig.context);
        }
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            String data = intent.getDataString();
            // Drops the first 8 characters: a data string such as "package:com.example" leaves
            // "com.example".
            String pkgName = data.substring(8, data.length());
            AdDatabase adHelper = AdDatabase.create(context);
            String[] download = adHelper.getDownloadInfo(pkgName);
            String adId = download[0];
            String adType = download[1];
            // An empty id means no download was recorded for this package. Otherwise the id also
            // serves as the notification id, so it must parse as an int.
            if (!adId.equals("")) {
                SyncScheduler.reportActive(adId, adType);
                Util.launchPackage(context, pkgName);
                NotificationManager notManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notManager.cancel(Integer.parseInt(adId));
                adHelper.recordInstallAsync(adId, pkgName);
            }
        }
        // Matched by its literal action string, the connectivity-change broadcast.
        if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            Intent in = new Intent(AppConfig.context, LibraryService.class);
            in.putExtra("is_continue", true);
            AppConfig.context.startService(in);
            SyncScheduler.scheduleUpdateAlarm(AppConfig.context);
        }
    }
}
