/*
 * Shared Robolectric host for the app tests: it clears the app's singletons before each test,
 * builds the two services, fakes installed and enabled packages, posts notifications and drives
 * touch input. A test calls install and enable first, then startServices, then post. post hands a
 * StatusBarNotification straight to the notification service and idles the main looper, so work
 * posted there has run by the time it returns. AsyncTasks run inline, so database work the app
 * starts finishes within the same call, and bubbles() and text() read the results back.
 */
package com.branorix.bubblefication;

import android.app.Notification;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.branorix.bubblefication.Data.AppDb;
import com.branorix.bubblefication.Data.AppInfo;
import com.branorix.bubblefication.Data.Bubble;
import com.branorix.bubblefication.Data.LruBitmapCache;
import com.branorix.bubblefication.Services.BubbleService;
import com.branorix.bubblefication.Services.NotificationService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Joins the host's parts as the phone would: the services are created by Robolectric, and the
 * app's singletons start anew for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BubbleTestBase {

    protected Context context;
    protected ServiceController<BubbleService> bubbleService;
    protected NotificationService notificationService;
    /**
     * Last notification id handed out; post pre-increments it, so ids start at 1 and differ within
     * a test.
     */
    private int nextId;

    @Before
    public void setUpHost() throws Exception {
        // Each singleton's static field is nulled so the next getInstance builds a fresh one;
        // LocalBroadcastManager keeps its instance in mInstance, the others in instance.
        for (Class<?> c : new Class<?>[]{AppDb.class, BubbleCreator.class, LruBitmapCache.class, LocalBroadcastManager.class}) {
            Field f = c.getDeclaredField(c == LocalBroadcastManager.class ? "mInstance" : "instance");
            f.setAccessible(true);
            // The old database is closed before its reference is dropped.
            if (f.get(null) instanceof AppDb)
                ((AppDb) f.get(null)).close();
            f.set(null, null);
        }
        // AsyncTask work runs on the calling thread instead of a background pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        context = RuntimeEnvironment.getApplication();
    }

    protected void startServices() {
        bubbleService = Robolectric.buildService(BubbleService.class).create();
        // The notification service is kept as an instance because tests call onNotificationPosted
        // on it directly; the bubble service is kept as its controller.
        notificationService = Robolectric.buildService(NotificationService.class).create().get();
    }

    protected static void install(String packageName, String label, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    protected void enable(String packageName, String label) {
        AppInfo appInfo = new AppInfo();
        appInfo.AppName = label;
        appInfo.DisplayAppPackage = packageName;
        AppDb.getInstance(context).insertEnabledApp(appInfo);
        AppDb.getInstance(context).updateEnabledAppListeners();
    }

    protected Notification.Builder notification(String header, String title, String content) {
        // The header becomes the content title, the title becomes the content text and the content
        // goes into BigTextStyle.
        return new Notification.Builder(context).setSmallIcon(R.drawable.logo)
                .setContentTitle(header).setContentText(title)
                .setStyle(new Notification.BigTextStyle().bigText(content));
    }

    protected StatusBarNotification post(String packageName, Notification notification) {
        // Tag and override group key are null, the uid and user are this process's, and the post
        // time is the current wall clock.
        StatusBarNotification sbn = new StatusBarNotification(packageName, packageName, ++nextId, null,
                Process.myUid(), 0, notification, Process.myUserHandle(), null, System.currentTimeMillis());
        notificationService.onNotificationPosted(sbn);
        idle();
        return sbn;
    }

    protected StatusBarNotification post(String packageName, String header, String title, String content) {
        return post(packageName, notification(header, title, content).build());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets a PreciseCountdown run out on its timer thread, then runs what it posted.
     */
    protected static void runCountdowns() {
        // Six rounds of 150 ms give about 900 ms of real time, with the main looper idled after
        // each so posted countdown steps run.
        for (int i = 0; i < 6; i++) {
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
    }

    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Bubble> bubbles() throws Exception {
        // Reads BubbleCreator's private bubbleMap by reflection; the reference returned is the
        // live map, keyed by package name in these tests.
        Field f = BubbleCreator.class.getDeclaredField("bubbleMap");
        f.setAccessible(true);
        return (Map<String, Bubble>) f.get(BubbleCreator.getInstance(App.getAppContext()));
    }

    protected static String text(View root, int id) {
        // Fails with a ClassCastException if the view is not a TextView; toString drops any spans.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    protected static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_UP, 10, 10);
        idle();
    }

    protected Point screen() {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        return size;
    }

    protected void dragOntoCloseButton(Bubble bubble) {
        View image = bubble.bubbleLayout.findViewById(R.id.bubbleImg);
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) bubble.bubbleLayout.getLayoutParams();
        int startX = p.x, startY = p.y;
        int closeY = screen().y / 2 - screen().y / Constants.DIVIDE_CLOSE_BUBBLE_Y_PARAM;
        // A 10 px move after the down starts the drag, and the countdowns let the timer run out
        // before the final move.
        touch(image, MotionEvent.ACTION_DOWN, 300, 300);
        touch(image, MotionEvent.ACTION_MOVE, 290, 300);
        runCountdowns();
        // The finger's offset from the down point is (-startX, closeY - startY), so a bubble that
        // moves with the finger lands at x 0, y closeY.
        touch(image, MotionEvent.ACTION_MOVE, 300 - startX, 300 + closeY - startY);
        touch(image, MotionEvent.ACTION_UP, 300 - startX, 300 + closeY - startY);
        runCountdowns();
    }
}
