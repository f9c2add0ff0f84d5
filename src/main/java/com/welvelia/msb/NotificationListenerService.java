package com.welvelia.msb;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Intent;
import android.service.notification.StatusBarNotification;

public class NotificationListenerService extends android.service.notification.NotificationListenerService {

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        String packageName = sbn.getPackageName();
        if (packageName.equals(getPackageName())) return;
        Intent intent = new Intent("NotificationListenerService.ACTION_ADD");
        intent.putExtra("key", sbn.getKey());
        intent.putExtra("iconId", sbn.getNotification().icon);
        intent.putExtra("packageName", packageName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("NotificationListenerService.ACTION_REMOVE")
                        .putExtra("key", sbn.getKey()));
    }

}
