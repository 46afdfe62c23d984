/*
 * Sticky background service that turns Constants.NOTIFICATION_DATA local broadcasts, from either
 * notification source, into bubbles through the BubbleCreator singleton. A post for an enabled app
 * decodes its icon, writes a NotificationLog on a background AsyncTask, and creates or updates the
 * app's bubble. In single-bubble mode it fills one shared bubble instead. A delete broadcast
 * removes the matching bubble when auto-remove is on. previousNotificationTimes is shared by both
 * checks to drop bursts and to decide when the message count rises. onCreate registers the
 * receivers and the AppDb listener, and onDestroy releases them again.
 */
package com.branorix.bubblefication.Services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.branorix.bubblefication.App;
import com.branorix.bubblefication.BubbleCreator;
import com.branorix.bubblefication.Constants;
import com.branorix.bubblefication.Data.AppDb;
import com.branorix.bubblefication.Data.Bubble;
import com.branorix.bubblefication.Data.NotificationLog;
import com.branorix.bubblefication.Other.Helpers;
import com.branorix.bubblefication.Other.KeyGuardReceiver;
import com.branorix.bubblefication.R;

import java.util.HashMap;

public class BubbleService extends Service implements AppDb.DbUpdateListener {

    /**
     * Registered with the system, not the local manager, because ACTION_SCREEN_OFF comes from the
     * platform.
     */
    private KeyGuardReceiver keyGuardReceiver;
    /**
     * Time in ms of the last bubble update, keyed by package name, and also by the single-bubble
     * key when bubbles are merged.
     */
    private HashMap<String, Long> previousNotificationTimes;

    /**
     * Handles both posts and deletes, told apart by the NOTIFICATION_ACTION_DELETE extra.
     */
    private BroadcastReceiver onNotice = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            boolean actionDelete = intent.getBooleanExtra(Constants.NOTIFICATION_ACTION_DELETE, false);

            if (!actionDelete) {

                String header = intent.getStringExtra(Constants.NOTIFICATION_HEADER);
                String title = intent.getStringExtra(Constants.NOTIFICATION_TITLE);
                String content = intent.getStringExtra(Constants.NOTIFICATION_CONTENT);
                String packageName = intent.getStringExtra(Constants.NOTIFICATION_PACKAGE_NAME);
                String bgColour = intent.getStringExtra(Constants.NOTIFICATION_BG_COLOUR);
                // The key is null for broadcasts from the accessibility path or from
                // NotificationService before Lollipop.
                String key = intent.getStringExtra(Constants.NOTIFICATION_KEY);
                // Null when the sender attached no actions, as the accessibility path does.
                Notification.Action[] actions = (Notification.Action[]) intent.getParcelableArrayExtra(
                        Constants.NOTIFICATION_ACTIONS);

                // Skip empty notifications and bursts from the same app
                if ((header.equals("") && title.equals("") && content.equals(""))
                        || System.currentTimeMillis() - getPreviousNotificationTime(packageName) < 100)
                    return;

                int iconId = intent.getIntExtra(Constants.NOTIFICATION_ICON, -1);
                PendingIntent pendingIntent = intent.getParcelableExtra(Constants.NOTIFICATION_PENDING_INTENT);

                // Only apps in enabledAppInfoMap get a bubble or a log entry; others are dropped
                // without updating previousNotificationTimes.
                if (BubbleCreator.getInstance(App.getAppContext()).enabledAppInfoMap.get(packageName) != null) {

                    Bitmap icon = null;
                    // bubble_size is converted to whole pixels and used as both width and height
                    // of the decoded icon.
                    int size = (int) context.getResources().getDimension(R.dimen.bubble_size);

                    // If the app's icon cannot be decoded, the logo is used instead. If the
                    // package is gone, a toast is shown, icon stays null and processing
                    // continues.
                    try {
                        icon = Helpers.decodeSampledBitmapFromResource(getPackageManager().getResourcesForApplication(packageName), iconId, size,
                                size);

                        if (icon == null) {
                            icon = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
                            icon = Helpers.getResizedBitmap(icon, size, size);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        Toast.makeText(BubbleService.this, context.getResources().getString(R.string.app_not_found), Toast.LENGTH_SHORT).show();
                    }

                    // The log always records the real package, taken before packageName may be
                    // replaced by the single-bubble key.
                    NotificationLog log = new NotificationLog();
                    log.AppName = Helpers.getAppName(BubbleService.this, packageName, context.getResources().getString(R.string.unknown));
                    log.Content = content;
                    log.Header = header;
                    log.IconId = iconId;
                    log.PackageName = packageName;
                    log.DateTime = intent.getLongExtra(Constants.NOTIFICATION_TIME, -1);
                    log.Title = title;
                    log.BackgroundColour = bgColour == null ? "" : bgColour;
                    // Each post starts its own task, so the database insert runs off the main
                    // thread.
                    new InsertLogEntry().execute(log);

                    // Kept because packageName becomes the single-bubble key in merged mode, while
                    // the bubble and lastPackageName still need the real app.
                    String realPackageName = packageName;

                    // Multiple bubbles are the default: the shared single bubble is hidden. In
                    // merged mode every app feeds the one SINGLE_BUBBLE_PACKAGE bubble and the
                    // others are cleared.
                    if (PreferenceManager.getDefaultSharedPreferences(BubbleService.this).getBoolean(Constants.SETTING_MULTIPLE_BUBBLES,
                            true)) {
                        BubbleCreator.getInstance(App.getAppContext()).hideSingleBubble();
                    } else {
                        packageName = Constants.SINGLE_BUBBLE_PACKAGE;
                        BubbleCreator.getInstance(App.getAppContext()).clearAllButSingleBubble();
                    }

                    Bubble bubble = BubbleCreator.getInstance(App.getAppContext()).createBubble(packageName);

                    // Example: the previous update was at 1000 ms. A post at 1050 ms was already
                    // dropped by the 100 ms check, one at 1150 ms updates content without
                    // counting, and one at 1300 ms increments messageCount. In merged mode this
                    // check uses the shared key, so posts from different apps within 300 ms count
                    // once.
                    if (System.currentTimeMillis() - getPreviousNotificationTime(packageName) >= 300)
                        bubble.messageCount++;

                    // Both keys are stamped so the burst check, on the real package, and the count
                    // check, on the bubble key, see this post; in multiple mode they are the same
                    // key.
                    previousNotificationTimes.put(packageName, System.currentTimeMillis());
                    previousNotificationTimes.put(realPackageName, System.currentTimeMillis());
                    BubbleCreator.getInstance(App.getAppContext()).setBubbleContent(packageName, header, title, content, icon);
                    bubble.packageName = realPackageName;
                    bubble.pendingIntent = pendingIntent;
                    bubble.actions = actions;
                    bubble.notificationKey = key;
                    // Lets merged mode remove the single bubble only when the removed notification
                    // belongs to the app that last filled it.
                    BubbleCreator.getInstance(App.getAppContext()).lastPackageName = realPackageName;
                }
            } else {
                // Auto-remove defaults to true; when it is off, deletions leave bubbles in place.
                if (PreferenceManager.getDefaultSharedPreferences(BubbleService.this).getBoolean(Constants.SETTING_AUTO_REMOVE_BUBBLES,
                        true)) {
                    String packageName = intent.getStringExtra(Constants.NOTIFICATION_PACKAGE_NAME);

                    if (PreferenceManager.getDefaultSharedPreferences(BubbleService.this).getBoolean(Constants.SETTING_MULTIPLE_BUBBLES,
                            true))
                        BubbleCreator.getInstance(App.getAppContext()).removeView(packageName, false);
                    else {
                        // Example: the single bubble was last filled by app A; removing a
                        // notification of app B keeps it, removing one of A removes it.
                        if (packageName.equals(BubbleCreator.getInstance(App.getAppContext()).lastPackageName))
                            BubbleCreator.getInstance(App.getAppContext()).removeView(Constants.SINGLE_BUBBLE_PACKAGE, false);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Called only to create the BubbleCreator singleton before any notification arrives.
        BubbleCreator.getInstance(App.getAppContext());
        keyGuardReceiver = new KeyGuardReceiver();
        previousNotificationTimes = new HashMap<>();
        IntentFilter keyguardIntentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        // Must be matched by the unregister in onDestroy, or the local manager keeps a reference
        // to this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(onNotice, new IntentFilter(Constants.NOTIFICATION_DATA));
        registerReceiver(keyGuardReceiver, keyguardIntentFilter);
        AppDb.getInstance(App.getAppContext()).addListener(this);
    }

    /**
     * Unseen packages count as time 0, so their first post always passes both the 100 ms and 300
     * ms checks.
     */
    private long getPreviousNotificationTime(String packagename) {
        return previousNotificationTimes.get(packagename) == null ? 0 : previousNotificationTimes.get(packagename);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        BubbleCreator.getInstance(App.getAppContext()).changeConfiguration(newConfig);
    }

    @Override
    public void onDbUpdate() {
        // Reloads the enabled apps that the map check in onReceive relies on.
        BubbleCreator.getInstance(App.getAppContext()).updateEnabledApps();
    }

    @Override
    public void onDestroy() {
        // Detaches from AppDb and BubbleCreator before dropping both receivers, so no callback
        // reaches a destroyed service.
        AppDb.getInstance(App.getAppContext()).removeListener(this);
        BubbleCreator.getInstance(App.getAppContext()).clearBubbleService();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onNotice);
        unregisterReceiver(keyGuardReceiver);
        stopSelf();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky: the system may recreate the service after killing it; the start intent carries
        // nothing used here.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }

    /**
     * Static, so the task holds no reference to the service while it runs.
     */
    private static class InsertLogEntry extends AsyncTask<NotificationLog, Void, Void> {
        @Override
        protected Void doInBackground(NotificationLog... params) {
            // Only the first log passed to execute is inserted.
            NotificationLog log = params[0];
            AppDb.getInstance(App.getAppContext()).insertNotificationLog(log);
            return null;
        }
    }
}
