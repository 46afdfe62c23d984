/*
 * Runs MainActivity over the shared host: the permission requests made at launch, the service
 * start, and how the log list refreshes, pages and deletes. Logs are stored straight into the
 * database before launch, each with the same package and a header numbered from 1, so the
 * newest-first list shows the highest number at the top.
 */
package com.branorix.bubblefication;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.branorix.bubblefication.Data.AppDb;
import com.branorix.bubblefication.Data.NotificationLog;
import com.branorix.bubblefication.Services.BubbleService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends BubbleTestBase {

    private ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static String header(ListView list, int position) {
        return ((NotificationLog) list.getAdapter().getItem(position)).Header;
    }

    private static ListView logList(Activity activity) {
        // Idles first so posted list updates are applied before the view is read.
        idle();
        return activity.findViewById(R.id.log_list);
    }

    private void storeLogs(int count) {
        for (int i = 1; i <= count; i++) {
            NotificationLog log = new NotificationLog();
            log.Header = "log " + i;
            log.PackageName = "com.example.chat";
            log.Title = log.Content = "";
            log.DateTime = System.currentTimeMillis();
            AppDb.getInstance(context).insertNotificationLog(log);
        }
    }

    @Test
    public void launchAsksForOverlayPermissionBeforeStartingBubbles() {
        ShadowSettings.setCanDrawOverlays(false);
        ShadowActivity activity = shadowOf(launch().get());

        // The first request made is the notification permission one; the overlay request follows
        // it.
        assertEquals(Constants.NOTIFICATION_PERMISSION_STRING, activity.getNextStartedActivityForResult().intent.getAction());
        ShadowActivity.IntentForResult request = activity.getNextStartedActivityForResult();
        assertEquals(Constants.PERMISSION_ACTIVITY, request.intent.getAction());
        assertEquals("package:" + context.getPackageName(), request.intent.getDataString());
        assertEquals(Constants.CODE_DRAW_OVER_OTHER_APP_PERMISSION, request.requestCode);
        assertNull(activity.getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        // Even a cancelled result starts BubbleService once overlay drawing is allowed.
        activity.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(BubbleService.class.getName(), activity.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void notificationShowsAsNewestRowWhenScreenComesBack() {
        ShadowSettings.setCanDrawOverlays(true);
        install("com.example.chat", "Chat", false);
        enable("com.example.chat", "Chat");
        storeLogs(1);
        ActivityController<MainActivity> controller = launch();
        Intent service = shadowOf(controller.get()).getNextStartedService();
        assertEquals(BubbleService.class.getName(), service.getComponent().getClassName());
        startServices();

        // The notification arrives while the screen is paused; resuming is expected to reload the
        // list with it on top.
        controller.pause();
        post("com.example.chat", "Alice", "Lunch?", "Lunch at noon?");
        controller.resume();
        ListView list = logList(controller.get());
        // Two rows: the stored log and the new one.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Alice", header(list, 0));
    }

    @Test
    public void scrollingToTheEndPagesInOlderLogs() {
        storeLogs(45);
        ListView list = logList(launch().get());
        assertEquals(20, list.getAdapter().getCount());
        // Selecting row 19, the last of the first page, loads the next 20.
        list.setSelection(19);
        idle();
        assertEquals(40, list.getAdapter().getCount());
        // Newest first, position k holds log 45 - k, so position 39 holds log 6.
        assertEquals("log 6", header(list, 39));
    }

    @Test
    public void deletingOneLogThenClearingAllLeavesThePlaceholder() {
        storeLogs(3);
        MainActivity activity = launch().get();
        ListView list = logList(activity);
        // A long click on row 0 deletes the newest log, log 3, from the list and from the
        // database.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("log 2", header(list, 0));
        assertEquals(2, AppDb.getInstance(context).getNotificationLogCount());

        shadowOf(activity).clickMenuItem(R.id.clear_log);
        assertEquals(1, list.getAdapter().getCount());
        // With no logs left, the adapter holds one placeholder row whose header is the nothing_yet
        // string.
        assertEquals(context.getString(R.string.nothing_yet), header(list, 0));
        assertEquals(0, AppDb.getInstance(context).getNotificationLogCount());
    }
}
