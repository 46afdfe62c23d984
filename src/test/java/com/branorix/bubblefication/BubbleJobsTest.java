package com.branorix.bubblefication;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.branorix.bubblefication.Data.AppDb;
import com.branorix.bubblefication.Data.Bubble;
import com.branorix.bubblefication.Services.AccessibilityNotificationService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BubbleJobsTest extends BubbleTestBase {

    private static final String CHAT = "com.example.chat";
    private static final String MAIL = "com.example.mail";

    @Before
    public void setUp() {
        install(CHAT, "Chat", false);
        install(MAIL, "Mail", false);
        enable(CHAT, "Chat");
        enable(MAIL, "Mail");
    }

    private void setting(String key, boolean on) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, on).commit();
    }

    private static WindowManager.LayoutParams params(View view) {
        return (WindowManager.LayoutParams) view.getLayoutParams();
    }

    private PendingIntent activityIntent(String action) {
        return PendingIntent.getActivity(context, 0, new Intent(action), PendingIntent.FLAG_IMMUTABLE);
    }

    private String startedAction() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return started == null ? null : started.getAction();
    }

    @Test
    public void tapOnImageCollapsesAndExpandsText() throws Exception {
        startServices();
        post(CHAT, "Alice", "Lunch?", "Lunch at noon?");
        Bubble bubble = bubbles().get(CHAT);
        assertEquals(View.VISIBLE, bubble.textLayout.getVisibility());

        View image = bubble.bubbleLayout.findViewById(R.id.bubbleImg);
        tap(image);
        assertEquals(View.GONE, bubble.textLayout.getVisibility());
        tap(image);
        assertEquals(View.VISIBLE, bubble.textLayout.getVisibility());
        assertEquals("Lunch at noon?", text(bubble.textLayout, R.id.bubbleContent));
    }

    @Test
    public void tapOnTextOpensQuickActionsAndSendsTheChosenOne() throws Exception {
        startServices();
        post(CHAT, notification("Alice", "Lunch?", "Lunch at noon?")
                .setContentIntent(activityIntent("open"))
                .addAction(new Notification.Action(0, "Reply", activityIntent("reply"))).build());

        tap(bubbles().get(CHAT).textLayout.findViewById(R.id.bubbleHeader));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView list = dialog.findViewById(R.id.actions_listview);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Reply", ((TextView) row.findViewById(R.id.action_name)).getText().toString());
        assertEquals(context.getString(R.string.default_action),
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.action_name)).getText().toString());

        list.performItemClick(row, 1, 1);
        idle();
        assertEquals("reply", startedAction());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void tapOnTextWithoutActionsSendsContentIntentAndUnlocksPhone() throws Exception {
        startServices();
        post(CHAT, notification("Alice", "Lunch?", "Lunch at noon?").setContentIntent(activityIntent("open")).build());
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguardManager).setKeyguardLocked(true);

        tap(bubbles().get(CHAT).textLayout.findViewById(R.id.bubbleHeader));
        assertEquals("open", startedAction());
        ShadowKeyguardManager.ShadowKeyguardLock lock = Shadow.extract(BubbleCreator.getInstance(context).keyguardLock);
        assertFalse(lock.isEnabled());

        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertTrue(lock.isEnabled());

        setting(Constants.SETTING_ALWAYS_DEFAULT_ACTION, true);
        shadowOf(keyguardManager).setKeyguardLocked(false);
        Thread.sleep(110);
        post(CHAT, notification("Alice", "Tea?", "Tea at five?").setContentIntent(activityIntent("open"))
                .addAction(new Notification.Action(0, "Reply", activityIntent("reply"))).build());
        tap(bubbles().get(CHAT).textLayout.findViewById(R.id.bubbleHeader));
        assertEquals("open", startedAction());
    }

    @Test
    public void dragOntoCloseButtonRemovesBubbleAndNotification() throws Exception {
        setting(Constants.SETTING_REMOVE_NOTIFICATION, true);
        startServices();
        StatusBarNotification sbn = post(CHAT, "Alice", "Lunch?", "Lunch at noon?");
        shadowOf(notificationService).addActiveNotification(sbn);
        Thread.sleep(110);
        StatusBarNotification second = post(CHAT, "Alice", "Tea?", "Tea at five?");
        shadowOf(notificationService).addActiveNotification(second);
        Bubble bubble = bubbles().get(CHAT);
        View layout = bubble.bubbleLayout;

        dragOntoCloseButton(bubble);
        assertNull(bubbles().get(CHAT));
        assertNull(layout.getParent());
        assertEquals(1, notificationService.getActiveNotifications().length);
        assertEquals(sbn.getKey(), notificationService.getActiveNotifications()[0].getKey());
    }

    @Test
    public void removeAllOfAppCancelsEveryNotificationOfThatApp() throws Exception {
        setting(Constants.SETTING_REMOVE_NOTIFICATION, true);
        setting(Constants.SETTING_REMOVE_ALL_NOTIFICATIONS_OF_APP, true);
        startServices();
        shadowOf(notificationService).addActiveNotification(post(CHAT, "Alice", "Lunch?", "Lunch at noon?"));
        Thread.sleep(110);
        shadowOf(notificationService).addActiveNotification(post(CHAT, "Alice", "Tea?", "Tea at five?"));
        StatusBarNotification mail = post(MAIL, "Bob", "Report", "Report attached");
        shadowOf(notificationService).addActiveNotification(mail);

        dragOntoCloseButton(bubbles().get(CHAT));
        assertEquals(1, notificationService.getActiveNotifications().length);
        assertEquals(mail.getKey(), notificationService.getActiveNotifications()[0].getKey());
    }

    @Test
    public void longPressExcludesThenIncludesTheApp() throws Exception {
        startServices();
        post(CHAT, "Alice", "Lunch?", "Lunch at noon?");
        View image = bubbles().get(CHAT).bubbleLayout.findViewById(R.id.bubbleImg);

        touch(image, MotionEvent.ACTION_DOWN, 10, 10);
        idleFor(800);
        touch(image, MotionEvent.ACTION_UP, 10, 10);
        assertNull(BubbleCreator.getInstance(context).enabledAppInfoMap.get(CHAT));
        assertFalse(AppDb.getInstance(context).getEnabledApps().containsKey(CHAT));
        assertEquals("Chat " + context.getString(R.string.excluded_from_logging), ShadowToast.getTextOfLatestToast());

        touch(image, MotionEvent.ACTION_DOWN, 10, 10);
        idleFor(800);
        touch(image, MotionEvent.ACTION_UP, 10, 10);
        assertTrue(BubbleCreator.getInstance(context).enabledAppInfoMap.containsKey(CHAT));
        assertEquals("Chat " + context.getString(R.string.included_in_logging), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removedNotificationClosesItsBubble() throws Exception {
        startServices();
        StatusBarNotification sbn = post(CHAT, "Alice", "Lunch?", "Lunch at noon?");
        View layout = bubbles().get(CHAT).bubbleLayout;
        notificationService.onNotificationRemoved(sbn);
        idle();
        runCountdowns();
        assertNull(bubbles().get(CHAT));
        assertNull(layout.getParent());
    }

    @Test
    public void singleBubbleSharedByAppsClosesOnlyForTheLastApp() throws Exception {
        setting(Constants.SETTING_MULTIPLE_BUBBLES, false);
        startServices();
        StatusBarNotification chat = post(CHAT, "Alice", "Lunch?", "Lunch at noon?");
        StatusBarNotification mail = post(MAIL, "Bob", "Report", "Report attached");
        Bubble single = bubbles().get(Constants.SINGLE_BUBBLE_PACKAGE);
        assertEquals(1, bubbles().size());
        assertEquals(View.VISIBLE, single.bubbleLayout.getVisibility());
        assertEquals("Bob", text(single.textLayout, R.id.bubbleHeader));
        assertEquals("Report attached", text(single.textLayout, R.id.bubbleContent));

        notificationService.onNotificationRemoved(chat);
        idle();
        runCountdowns();
        assertEquals(View.VISIBLE, single.bubbleLayout.getVisibility());
        notificationService.onNotificationRemoved(mail);
        idle();
        runCountdowns();
        assertEquals(View.GONE, single.bubbleLayout.getVisibility());
    }

    @Test
    public void rotationPutsBubblesOnTheirSidesAndCollapsesText() throws Exception {
        startServices();
        post(CHAT, "Alice", "Lunch?", "Lunch at noon?");
        Bubble bubble = bubbles().get(CHAT);
        params(bubble.bubbleLayout).x = 40;

        RuntimeEnvironment.setQualifiers("+land");
        Configuration configuration = context.getResources().getConfiguration();
        bubbleService.get().onConfigurationChanged(configuration);
        idle();
        int bubbleSize = (int) (50 * context.getResources().getDisplayMetrics().density);
        assertEquals(screen().x / 2 - bubbleSize / 4, params(bubble.bubbleLayout).x);
        assertEquals(View.GONE, bubble.textLayout.getVisibility());
    }

    @Test
    public void accessibilityEventBelowApi18BecomesBubble() throws Exception {
        startServices();
        AccessibilityNotificationService service = Robolectric.buildService(AccessibilityNotificationService.class).create().get();
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_row_layout);
        views.setTextViewText(R.id.app_name, "Alice");
        views.setTextViewText(R.id.app_package, "Lunch?");
        views.setTextViewText(R.id.app_checkbox, "12:00");
        Notification notification = notification("", "", "").build();
        notification.contentView = views;
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName(CHAT);
        event.setParcelableData(notification);

        service.onAccessibilityEvent(event);
        idle();
        assertNull(bubbles().get(CHAT));

        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 17);
        try {
            service.onAccessibilityEvent(event);
            idle();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        Bubble bubble = bubbles().get(CHAT);
        assertEquals(View.VISIBLE, bubble.bubbleLayout.getVisibility());
        assertEquals("Alice", text(bubble.textLayout, R.id.bubbleHeader));
        assertEquals("Lunch?", text(bubble.textLayout, R.id.bubbleTitle));
    }
}
