/*
 * On devices where Helpers.NotificationServiceSupported() is false, this accessibility service
 * stands in for NotificationService. It takes the Notification carried by each notification-state
 * event and splits its texts into header, title and content. It then sends them as a local
 * Constants.NOTIFICATION_DATA broadcast, the same action BubbleService registers for. Ongoing
 * notifications are dropped unless the include-ongoing setting is on. This path only reports
 * posts: the delete flag is always false, and no actions, key or colour are attached.
 */
package com.branorix.bubblefication.Services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

import com.branorix.bubblefication.Constants;
import com.branorix.bubblefication.Other.Helpers;

import java.util.List;

public class AccessibilityNotificationService extends AccessibilityService {

    /**
     * Application context captured in onCreate and used to reach the LocalBroadcastManager when
     * sending.
     */
    private Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    @Override
    protected void onServiceConnected() {
        // Event delivery is configured only when the listener-based service cannot be used;
        // otherwise setServiceInfo is never called here.
        if (!Helpers.NotificationServiceSupported()) {
            AccessibilityServiceInfo info = new AccessibilityServiceInfo();
            info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
            info.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;
            // Events of the same type are delivered at most once per 300 ms, which merges rapid
            // repeats from one notification.
            info.notificationTimeout = 300;
            setServiceInfo(info);
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        // The support check is repeated per event, so nothing is broadcast whenever
        // NotificationServiceSupported() returns true, whatever event types are configured.
        if (!Helpers.NotificationServiceSupported() && accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
            Parcelable parcelable = accessibilityEvent.getParcelableData();

            // The instanceof test also rejects a null parcel, so events without a Notification
            // payload are ignored.
            if (parcelable instanceof Notification) {
                Notification notification = (Notification) parcelable;

                // The setting defaults to false, so ongoing notifications are skipped unless the
                // user turned them on.
                if ((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0 && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean
                        (Constants.SETTING_INCLUDE_ONGOING, false))
                    return;

                List<String> notificationTexts = Helpers.getText(notification);
                String header = "";
                String title = "";
                String content = "";

                // Example: texts [A, B, C, D, E] give header A, title B and content "C D"; E is
                // dropped. With exactly three texts, subList(2, 2) is empty and content stays "".
                switch (notificationTexts.size()) {
                    case 0:
                        break;
                    case 1:
                        header = notificationTexts.get(0);
                        break;
                    case 2:
                        header = notificationTexts.get(0);
                        title = notificationTexts.get(1);
                        break;
                    default:
                        header = notificationTexts.get(0);
                        title = notificationTexts.get(1);
                        // Texts after the title, leaving out the last one
                        String[] array = notificationTexts.subList(2, notificationTexts.size() - 1).toArray
                                (new String[notificationTexts.size() - 3]);
                        content = TextUtils.join(" ", array);
                        break;
                }

                // The icon id belongs to the posting app's resources; BubbleService decodes it
                // through that package's Resources.
                int iconId = notification.icon;
                String packageName = accessibilityEvent.getPackageName().toString();

                Intent msgrcv = new Intent(Constants.NOTIFICATION_DATA);
                msgrcv.putExtra(Constants.NOTIFICATION_ACTION_DELETE, false);
                msgrcv.putExtra(Constants.NOTIFICATION_PACKAGE_NAME, packageName);
                msgrcv.putExtra(Constants.NOTIFICATION_HEADER, header);
                msgrcv.putExtra(Constants.NOTIFICATION_TITLE, title);
                msgrcv.putExtra(Constants.NOTIFICATION_CONTENT, content);
                msgrcv.putExtra(Constants.NOTIFICATION_ICON, iconId);
                // notification.when becomes the DateTime of BubbleService's log entry.
                msgrcv.putExtra(Constants.NOTIFICATION_TIME, notification.when);
                msgrcv.putExtra(Constants.NOTIFICATION_ONGOING, (notification.flags & Notification
                        .FLAG_ONGOING_EVENT) != 0);
                // The content intent may be null; BubbleService stores it on the bubble unchanged.
                msgrcv.putExtra(Constants.NOTIFICATION_PENDING_INTENT, notification.contentIntent);

                LocalBroadcastManager.getInstance(context).sendBroadcast(msgrcv);
            }
        }
    }

    /**
     * Nothing is done on interrupt because this service gives no ongoing feedback to stop.
     */
    @Override
    public void onInterrupt() {

    }

    @Override
    public void onDestroy() {
        stopSelf();
        super.onDestroy();
    }
}
