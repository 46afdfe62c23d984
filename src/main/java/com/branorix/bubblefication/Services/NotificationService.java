package com.branorix.bubblefication.Services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.branorix.bubblefication.Other.Helpers;

/**
 * Main notification source when Helpers.NotificationServiceSupported() is true. It also cancels
 * system notifications when their bubbles are removed.
 */
@TargetApi(18)
public class NotificationService extends NotificationListenerService {

    private Context context;
    /**
     * Senders must use the concatenated action "com.branorix.bubbleficationnotification_removed",
     * which has no dot before "notification".
     */
    private BroadcastReceiver onBubbleRemoved = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Notification keys and cancelNotification(String) need API 21. On older versions
            // removal requests are ignored.
            if (Build.VERSION.SDK_INT >= 21) {
                String key = intent.getStringExtra("com.branorix.bubblefication.notification_id");

                // With the remove-all flag, every active notification of the package is cancelled.
                // Otherwise only the one with this key is cancelled.
                if (intent.getBooleanExtra("com.branorix.bubbleficationsetting_remove_all_notifications_of_app", false)) {
                    String packageName = intent.getStringExtra("com.branorix.bubbleficationnotification_package_name");
                    for (StatusBarNotification sbn : getActiveNotifications()) {
                        // The package name is the second field of the notification key
                        String keyPackageName = sbn.getKey().split("\\|").length >= 2 ? sbn.getKey().split("\\|")[1] : null;
                        // Keys with fewer than two fields are skipped.
                        if (keyPackageName != null && packageName.equals(keyPackageName))
                            cancelNotification(sbn.getKey());
                    }
                } else cancelNotification(key);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        LocalBroadcastManager.getInstance(this).registerReceiver(onBubbleRemoved, new IntentFilter("com.branorix.bubblefication" +
                "notification_removed"));
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Posts are ignored when unsupported, because AccessibilityNotificationService covers them
        // then.
        if (Helpers.NotificationServiceSupported()) {
            Bundle extras = sbn.getNotification().extras;

            // Ongoing notifications pass only when include_ongoing is set (default false).
            if (!sbn.isOngoing() || PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                    "com.branorix.bubbleficationinclude_ongoing", false)) {
                Notification notification = sbn.getNotification();
                String content = getContent(extras);
                // These extras keys are the standard Notification.EXTRA_* names.
                int iconId = extras.getInt("android.icon");
                String packageName = sbn.getPackageName();
                CharSequence header = extras.getCharSequence("android.title");
                CharSequence titleSeq = extras.getCharSequence("android.text");

                Intent msgrcv = new Intent("com.branorix.bubblefication.notification_data");
                msgrcv.putExtra("com.branorix.bubbleficationnotification_action_delete", false);
                msgrcv.putExtra("com.branorix.bubbleficationnotification_package_name", packageName);
                // Nulls become "" because BubbleService calls equals() on these strings.
                msgrcv.putExtra("com.branorix.bubbleficationnotification_header", header == null ? "" : header.toString());
                msgrcv.putExtra("com.branorix.bubbleficationnotification_title", titleSeq == null ? "" : titleSeq.toString());
                msgrcv.putExtra("com.branorix.bubbleficationnotification_content", content);
                msgrcv.putExtra("com.branorix.bubbleficationnotification_icon", iconId);
                msgrcv.putExtra("com.branorix.bubbleficationnotification_time", sbn.getPostTime());
                msgrcv.putExtra("com.branorix.bubbleficationnotification_ongoing", sbn.isOngoing());
                msgrcv.putExtra("com.branorix.bubbleficationnotification_actions", notification.contentIntent);
                msgrcv.putExtra("com.branorix.bubbleficationnotification_actions2", notification.actions);

                if (Build.VERSION.SDK_INT >= 21) {
                    msgrcv.putExtra("com.branorix.bubblefication.notification_id", sbn.getKey());

                    // A colour of 0 means no colour was set. Alpha is masked off, e.g. 0xFF3366CC
                    // becomes "#3366CC".
                    if (notification.color != 0) {
                        String hexColor = String.format("#%06X", (0xFFFFFF & notification.color));
                        msgrcv.putExtra("com.branorix.bubbleficationnotification_bg_colour", hexColor);
                    }
                }

                LocalBroadcastManager.getInstance(context).sendBroadcast(msgrcv);
            }
        }
    }

    /**
     * Joins the non-empty inbox lines with newlines and trims the result. If that yields nothing,
     * bigText is used, otherwise "". Example: ["a", "", "b"] gives "a\nb".
     */
    private String getContent(Bundle extras) {
        String content = "";

        CharSequence[] messages = extras.getCharSequenceArray("android.textLines");
        if (messages != null && messages.length > 0) {
            StringBuilder messageBuilder = new StringBuilder();
            for (CharSequence msg : messages) {
                if (!TextUtils.isEmpty(msg)) {
                    messageBuilder.append(msg.toString());
                    messageBuilder.append('\n');
                }
            }
            content = messageBuilder.toString().trim();
        }

        if (TextUtils.isEmpty(content)) {
            CharSequence c = extras.getCharSequence("android.bigText");
            content = c == null ? "" : c.toString();
        }

        return content;
    }

    /**
     * Not gated by NotificationServiceSupported, and carries no key. The delete path in
     * BubbleService matches by package name only.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        String packageName = sbn.getPackageName();
        Intent msgrcv = new Intent("com.branorix.bubblefication.notification_data");
        msgrcv.putExtra("com.branorix.bubbleficationnotification_action_delete", true);
        msgrcv.putExtra("com.branorix.bubbleficationnotification_package_name", packageName);
        msgrcv.putExtra("com.branorix.bubbleficationnotification_time", sbn.getPostTime());
        msgrcv.putExtra("com.branorix.bubbleficationnotification_ongoing", sbn.isOngoing());

        LocalBroadcastManager.getInstance(context).sendBroadcast(msgrcv);
    }

    @Override
    public void onDestroy() {
        stopSelf();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(onBubbleRemoved);
        super.onDestroy();
    }
}
