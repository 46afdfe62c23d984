/*
 * Notification listener used where Helpers.NotificationServiceSupported() is true. Each posted
 * notification becomes a Constants.NOTIFICATION_DATA local broadcast for BubbleService:
 * EXTRA_TITLE serves as header, EXTRA_TEXT as title, and text lines or big text as content. Each
 * removal becomes a delete broadcast. In the other direction, it listens for
 * Constants.BUBBLE_REMOVED and cancels the matching notification, or every notification of that
 * app. Keys, colours and cancelling by key are used only on Lollipop and later.
 */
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

import com.branorix.bubblefication.Constants;
import com.branorix.bubblefication.Other.Helpers;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationService extends NotificationListenerService {

    /**
     * Application context set in onCreate; used for preferences and the local broadcast manager in
     * later callbacks.
     */
    private Context context;
    /**
     * Handles Constants.BUBBLE_REMOVED, which BubbleCreator sends for a removed bubble when
     * removing its notification is enabled.
     */
    private BroadcastReceiver onBubbleRemoved = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getKey and cancelNotification(String) need Lollipop, so on older versions removing a
            // bubble leaves its notification alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String key = intent.getStringExtra(Constants.NOTIFICATION_KEY);

                // In remove-all mode, every active notification whose key names the package is
                // cancelled; otherwise only the one whose key came with the bubble.
                if (intent.getBooleanExtra(Constants.SETTING_REMOVE_ALL_NOTIFICATIONS_OF_APP, false)) {
                    String packageName = intent.getStringExtra(Constants.NOTIFICATION_PACKAGE_NAME);
                    for (StatusBarNotification sbn : getActiveNotifications()) {
                        // The package name is the second field of the notification key
                        String keyPackageName = sbn.getKey().split("\\|").length >= 2 ? sbn.getKey().split("\\|")[1] : null;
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

        LocalBroadcastManager.getInstance(this).registerReceiver(onBubbleRemoved, new IntentFilter(Constants.BUBBLE_REMOVED));
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // When the accessibility service is the active source, posted notifications are not
        // forwarded here, so BubbleService never sees a post twice.
        if (Helpers.NotificationServiceSupported()) {
            Bundle extras = sbn.getNotification().extras;

            // Ongoing notifications pass only when the include-ongoing setting is on; it defaults
            // to false.
            if (!sbn.isOngoing() || PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                    Constants.SETTING_INCLUDE_ONGOING, false)) {
                Notification notification = sbn.getNotification();
                String content = getContent(extras);
                int iconId = extras.getInt(Notification.EXTRA_SMALL_ICON);
                String packageName = sbn.getPackageName();
                // Null extras become empty strings below, so a notification without text arrives
                // as three empty strings, which BubbleService skips.
                CharSequence header = extras.getCharSequence(Notification.EXTRA_TITLE);
                CharSequence titleSeq = extras.getCharSequence(Notification.EXTRA_TEXT);

                Intent msgrcv = new Intent(Constants.NOTIFICATION_DATA);
                msgrcv.putExtra(Constants.NOTIFICATION_ACTION_DELETE, false);
                msgrcv.putExtra(Constants.NOTIFICATION_PACKAGE_NAME, packageName);
                msgrcv.putExtra(Constants.NOTIFICATION_HEADER, header == null ? "" : header.toString());
                msgrcv.putExtra(Constants.NOTIFICATION_TITLE, titleSeq == null ? "" : titleSeq.toString());
                msgrcv.putExtra(Constants.NOTIFICATION_CONTENT, content);
                msgrcv.putExtra(Constants.NOTIFICATION_ICON, iconId);
                msgrcv.putExtra(Constants.NOTIFICATION_TIME, sbn.getPostTime());
                msgrcv.putExtra(Constants.NOTIFICATION_ONGOING, sbn.isOngoing());
                msgrcv.putExtra(Constants.NOTIFICATION_PENDING_INTENT, notification.contentIntent);
                // May be null when the notification has no actions; BubbleService stores whatever
                // arrives.
                msgrcv.putExtra(Constants.NOTIFICATION_ACTIONS, notification.actions);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    msgrcv.putExtra(Constants.NOTIFICATION_KEY, sbn.getKey());

                    // A colour of 0 means no colour was set, so no extra is added and
                    // BubbleService logs an empty colour.
                    if (notification.color != 0) {
                        // Alpha is masked off: 0xFF2196F3 becomes "#2196F3".
                        String hexColor = String.format("#%06X", (0xFFFFFF & notification.color));
                        msgrcv.putExtra(Constants.NOTIFICATION_BG_COLOUR, hexColor);
                    }
                }

                LocalBroadcastManager.getInstance(context).sendBroadcast(msgrcv);
            }
        }
    }

    /**
     * Joins the non-empty text lines with newlines and trims the end, so ["Hi", "", "Bye"] gives
     * "Hi\nBye". If that is empty, big text is used, and "" is returned when neither exists.
     */
    private String getContent(Bundle extras) {
        String content = "";

        CharSequence[] messages = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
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
            CharSequence c = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
            content = c == null ? "" : c.toString();
        }

        return content;
    }

    /**
     * Sent without the support check. BubbleService reads only the package name from a delete
     * broadcast.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        String packageName = sbn.getPackageName();
        Intent msgrcv = new Intent(Constants.NOTIFICATION_DATA);
        msgrcv.putExtra(Constants.NOTIFICATION_ACTION_DELETE, true);
        msgrcv.putExtra(Constants.NOTIFICATION_PACKAGE_NAME, packageName);
        msgrcv.putExtra(Constants.NOTIFICATION_TIME, sbn.getPostTime());
        msgrcv.putExtra(Constants.NOTIFICATION_ONGOING, sbn.isOngoing());

        LocalBroadcastManager.getInstance(context).sendBroadcast(msgrcv);
    }

    @Override
    public void onDestroy() {
        stopSelf();
        // Undoes the registration made in onCreate.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(onBubbleRemoved);
        super.onDestroy();
    }
}
