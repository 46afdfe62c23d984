/*
 * Checks the settings screen against running bubbles: each setting has a preference, bad entries
 * are refused, and colour, size, lock-screen and notification-removal changes reach bubbles
 * already shown. setUp installs and enables the chat package but starts no services; tests that
 * need a bubble call startServices themselves and post through postChat. Entries are fed to a
 * preference's change listener directly, and check sets checkbox states in code rather than
 * through clicks on views.
 */
package com.branorix.bubblefication;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.WindowManager;

import com.branorix.bubblefication.Data.Bubble;
import com.branorix.bubblefication.Services.BubbleService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsActivityTest extends BubbleTestBase {

    private static final String CHAT = "com.example.chat";
    /**
     * Set by open(); the helpers below read preferences from it, so open must run first.
     */
    private SettingsActivity settings;

    @Before
    public void setUp() {
        install(CHAT, "Chat", false);
        enable(CHAT, "Chat");
    }

    private void open() {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @SuppressWarnings("deprecation")
    private boolean enter(String key, String text) {
        Preference preference = settings.findPreference(key);
        // Calls the change listener itself and returns whether it accepted the value; nothing is
        // stored here, so the refused-entry test can check the preferences stay unset.
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, text);
    }

    @SuppressWarnings("deprecation")
    private void check(String key, boolean on) {
        ((CheckBoxPreference) settings.findPreference(key)).setChecked(on);
    }

    private Bubble postChat() throws Exception {
        post(CHAT, "Alice", "Lunch?", "Lunch at noon?");
        return bubbles().get(CHAT);
    }

    @Test
    @SuppressWarnings("deprecation")
    public void screenOpensFromMenuAndListsEverySetting() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        open();
        // Every public SETTING_ field except SETTING_CLEAR_LOG must name a preference; each is
        // read as a static field and cast to String.
        for (Field field : Constants.class.getFields())
            if (field.getName().startsWith("SETTING_") && !field.getName().equals("SETTING_CLEAR_LOG"))
                assertNotNull(field.getName(), settings.findPreference((String) field.get(null)));
        // Default states: multiple bubbles on, ongoing notifications off.
        assertTrue(((CheckBoxPreference) settings.findPreference(Constants.SETTING_MULTIPLE_BUBBLES)).isChecked());
        assertFalse(((CheckBoxPreference) settings.findPreference(Constants.SETTING_INCLUDE_ONGOING)).isChecked());
    }

    @Test
    public void colourAndSizeChangeAShownBubble() throws Exception {
        startServices();
        Bubble bubble = postChat();
        open();

        assertTrue(enter(Constants.SETTING_BG_COLOUR, "#00FF00"));
        // The colour string gains a full alpha byte: #00FF00 becomes 0xFF00FF00.
        assertEquals(0xFF00FF00, ((ColorDrawable) bubble.textLayout.getBackground()).getColor());
        assertTrue(enter(Constants.SETTING_BUBBLE_SIZE, "80"));
        // The 80 is in dp; at density 1.5 it comes to 120 px, and the cast drops any fraction.
        int size = (int) (80 * context.getResources().getDisplayMetrics().density);
        assertEquals(size, bubble.bubbleLayout.getLayoutParams().width);
        assertEquals(size, bubble.bubbleLayout.findViewById(R.id.bubbleView).getLayoutParams().width);
    }

    @Test
    public void invalidEntriesAreRefused() {
        open();
        // An empty or non-numeric size, a transparency of 10 and an empty colour are all refused,
        // and neither size nor colour reaches the stored preferences.
        assertFalse(enter(Constants.SETTING_BUBBLE_SIZE, ""));
        assertFalse(enter(Constants.SETTING_BUBBLE_SIZE, "big"));
        assertFalse(enter(Constants.SETTING_BUBBLE_TRANSPARENCY, "10"));
        assertFalse(enter(Constants.SETTING_BG_COLOUR, ""));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains(Constants.SETTING_BUBBLE_SIZE));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains(Constants.SETTING_BG_COLOUR));
    }

    @Test
    public void lockScreenModeReaddsBubblesAsSystemErrorWindows() throws Exception {
        // Starts with lock-screen display off, so the bubble is first added as a TYPE_PHONE
        // window.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(Constants.SETTING_SHOW_ON_LOCKSCREEN, false).commit();
        startServices();
        Bubble bubble = postChat();
        assertEquals(WindowManager.LayoutParams.TYPE_PHONE, ((WindowManager.LayoutParams) bubble.bubbleLayout.getLayoutParams()).type);
        open();

        check(Constants.SETTING_SHOW_ON_LOCKSCREEN, true);
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, ((WindowManager.LayoutParams) bubble.bubbleLayout.getLayoutParams()).type);
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, ((WindowManager.LayoutParams) bubble.textLayout.getLayoutParams()).type);
        // The bubble must still be attached after its window type changes.
        assertNotNull(bubble.bubbleLayout.getParent());
    }

    @Test
    public void removeNotificationTakesEffectWithoutRestart() throws Exception {
        startServices();
        StatusBarNotification sbn = post(CHAT, "Alice", "Lunch?", "Lunch at noon?");
        // Registers the posted notification as active so there is one to remove.
        shadowOf(notificationService).addActiveNotification(sbn);
        open();

        check(Constants.SETTING_REMOVE_NOTIFICATION, true);
        // The drag onto the close button must cancel the notification, leaving none active.
        dragOntoCloseButton(bubbles().get(CHAT));
        assertEquals(0, notificationService.getActiveNotifications().length);
    }

    @Test
    @SuppressWarnings("deprecation")
    public void previewBubbleShows() throws Exception {
        // No services are started here; clicking preview_bubble alone is expected to show a bubble
        // under TEST_BUBBLE_PACKAGE.
        open();
        Preference preview = settings.findPreference("preview_bubble");
        preview.getOnPreferenceClickListener().onPreferenceClick(preview);

        Bubble bubble = bubbles().get(Constants.TEST_BUBBLE_PACKAGE);
        assertEquals(View.VISIBLE, bubble.bubbleLayout.getVisibility());
        assertEquals(context.getString(R.string.preview_content), text(bubble.textLayout, R.id.bubbleContent));
    }

    @Test
    public void bootStartsBubblesOnlyWithTheSettingOn() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(Constants.SETTING_START_ON_BOOT, false).commit();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // With the setting off, the boot broadcast starts nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(Constants.SETTING_START_ON_BOOT, true).commit();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(BubbleService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
