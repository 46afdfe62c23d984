/*
 * Drives notifications through the notification service into the bubble layer, then checks what
 * the bubble windows show and what gets logged. Setup installs two packages, enables only the chat
 * one and creates the services. Each test posts through the base class's post helper, which idles
 * the main looper, so the assertions see finished bubble work in BubbleCreator's map and the
 * database. Timing rules are tested with real sleeps: the tests expect posts under 100 ms apart to
 * be dropped and the badge to count only posts at least 300 ms apart.
 */
package com.branorix.bubblefication;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;

import com.branorix.bubblefication.Data.AppDb;
import com.branorix.bubblefication.Data.Bubble;
import com.branorix.bubblefication.Data.NotificationLog;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BubbleServiceTest extends BubbleTestBase {

    private static final String CHAT = "com.example.chat";

    @Before
    public void setUp() {
        install(CHAT, "Chat", false);
        install("com.example.other", "Other", false);
        // Only the chat package is enabled; the other stays installed but off, which the
        // not-enabled test relies on.
        enable(CHAT, "Chat");
        startServices();
    }

    @Test
    public void notificationOfEnabledAppShowsBubbleAndIsLogged() throws Exception {
        post(CHAT, "Alice", "Lunch?", "Lunch at noon?");

        Bubble bubble = bubbles().get(CHAT);
        assertEquals(View.VISIBLE, bubble.bubbleLayout.getVisibility());
        assertEquals(View.VISIBLE, bubble.textLayout.getVisibility());
        assertEquals("Alice", text(bubble.textLayout, R.id.bubbleHeader));
        assertEquals("Lunch?", text(bubble.textLayout, R.id.bubbleTitle));
        assertEquals("Lunch at noon?", text(bubble.textLayout, R.id.bubbleContent));
        assertTrue(bubble.bubbleLayout.getParent() != null);

        List<NotificationLog> logs = AppDb.getInstance(context).getNotificationLogs(0, 20);
        assertEquals(1, logs.size());
        assertEquals("Chat", logs.get(0).AppName);
        assertEquals("Alice", logs.get(0).Header);
        assertEquals("Lunch at noon?", logs.get(0).Content);

        // Waits past the 300 ms window so this second post counts on the badge.
        Thread.sleep(310);
        SpannableString styledHeader = new SpannableString("Alice B.");
        // Bolds the first five characters; text() reads the header back through toString, so it
        // must match without the span.
        styledHeader.setSpan(new StyleSpan(Typeface.BOLD), 0, 5, 0);
        // The empty header passed to notification() is replaced by the styled title set here.
        post(CHAT, notification("", "Still there?", "Still there?").setContentTitle(styledHeader).build());
        View badge = bubble.bubbleLayout.findViewById(R.id.bubbleCounter);
        assertEquals("2", text(bubble.bubbleLayout, R.id.bubbleCounter));
        assertEquals("Alice B.", text(bubble.textLayout, R.id.bubbleHeader));
        tap(bubble.bubbleLayout.findViewById(R.id.bubbleImg));
        // Tapping the bubble image is expected to leave the counter badge showing.
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    @Test
    public void notificationOfAppNotEnabledMakesNoBubbleAndNoLog() throws Exception {
        post("com.example.other", "Bob", "Hi", "Hi there");

        assertNull(bubbles().get("com.example.other"));
        assertEquals(0, AppDb.getInstance(context).getNotificationLogCount());
    }

    @Test
    public void emptyBurstAndOngoingNotificationsAreSkipped() throws Exception {
        // All three fields are empty, so no bubble is made.
        post(CHAT, "", "", "");
        assertNull(bubbles().get(CHAT));

        post(CHAT, notification("Alice", "Music", "Playing").setOngoing(true).build());
        assertNull(bubbles().get(CHAT));

        post(CHAT, "Alice", "One", "First");
        // Posted right after the first, inside the 100 ms window, so it is dropped: the content
        // stays First and only one log exists.
        post(CHAT, "Alice", "Two", "Second within 100 ms");
        assertEquals("First", text(bubbles().get(CHAT).textLayout, R.id.bubbleContent));
        assertEquals(1, AppDb.getInstance(context).getNotificationLogCount());

        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(Constants.SETTING_INCLUDE_ONGOING, true).commit();
        // Sleeps past the 100 ms window so this post is not dropped as a burst; the setting now
        // admits ongoing notifications.
        Thread.sleep(110);
        post(CHAT, notification("Alice", "Music", "Playing").setOngoing(true).build());
        assertEquals("Playing", text(bubbles().get(CHAT).textLayout, R.id.bubbleContent));
    }

    @Test
    public void badgeCountsOnlyUpdatesAtLeast300msApart() throws Exception {
        post(CHAT, "Alice", "One", "First");
        Thread.sleep(150);
        post(CHAT, "Alice", "Two", "Second");
        Bubble bubble = bubbles().get(CHAT);
        // The second post comes 150 ms after the first, so its content replaces the first's but
        // the count stays at 1.
        assertEquals(1, bubble.messageCount);
        assertEquals("Second", text(bubble.textLayout, R.id.bubbleContent));
        Thread.sleep(310);
        post(CHAT, "Alice", "Three", "Third");
        assertEquals(2, bubble.messageCount);
    }
}
