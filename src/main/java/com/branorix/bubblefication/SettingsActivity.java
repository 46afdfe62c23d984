package com.branorix.bubblefication;

import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import java.util.Arrays;
import java.util.List;

/**
 * The bubble preferences, under the Constants keys and with the defaults the code reads them with.
 * Changes are handed on to the running bubbles.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final List<String> THEME_KEYS = Arrays.asList(Constants.SETTING_BG_COLOUR, Constants.SETTING_BADGE_COLOUR,
            Constants.SETTING_TEXT_COLOUR, Constants.SETTING_BUBBLE_TRANSPARENCY, Constants.SETTING_BUBBLE_SIZE, Constants.SETTING_SHOW_BADGE);
    private static final List<String> REMOVAL_KEYS = Arrays.asList(Constants.SETTING_ALWAYS_REMOVE_BUBBLE,
            Constants.SETTING_REMOVE_NOTIFICATION, Constants.SETTING_REMOVE_ALL_NOTIFICATIONS_OF_APP);

    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        preferences = getPreferenceManager().getSharedPreferences();

        setUpIntPreference(Constants.SETTING_BG_COLOUR, getResources().getColor(R.color.colorPrimary), true);
        setUpIntPreference(Constants.SETTING_BADGE_COLOUR, getResources().getColor(R.color.colorAccent), true);
        setUpIntPreference(Constants.SETTING_TEXT_COLOUR, getResources().getColor(android.R.color.white), true);
        setUpIntPreference(Constants.SETTING_BUBBLE_TRANSPARENCY, 9, false);
        setUpIntPreference(Constants.SETTING_BUBBLE_SIZE, 50, false);

        findPreference("preview_bubble").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                BubbleCreator bubbleCreator = BubbleCreator.getInstance(App.getAppContext());
                bubbleCreator.createBubble(Constants.TEST_BUBBLE_PACKAGE);
                bubbleCreator.setBubbleContent(Constants.TEST_BUBBLE_PACKAGE, getString(R.string.app_name), getString(R.string.preview_title),
                        getString(R.string.preview_content), BitmapFactory.decodeResource(getResources(), R.drawable.logo));
                return true;
            }
        });
    }

    /**
     * The code reads these with getInt, so the text entered is stored as an int; an entry that
     * is no valid value is refused and the old one stays.
     */
    private void setUpIntPreference(final String key, int defaultValue, final boolean colour) {
        int value = preferences.getInt(key, defaultValue);
        EditTextPreference preference = (EditTextPreference) findPreference(key);
        preference.setText(colour ? String.format("#%06X", 0xFFFFFF & value) : String.valueOf(value));
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int value;
                try {
                    value = colour ? Color.parseColor(newValue.toString().trim()) : Integer.parseInt(newValue.toString().trim());
                } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                    return false;
                }
                if ((key.equals(Constants.SETTING_BUBBLE_TRANSPARENCY) && (value < 0 || value > 9))
                        || (key.equals(Constants.SETTING_BUBBLE_SIZE) && value <= 0))
                    return false;
                preferences.edit().putInt(key, value).apply();
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (THEME_KEYS.contains(key))
            BubbleCreator.getInstance(App.getAppContext()).updateBubbleTheme();
        else if (REMOVAL_KEYS.contains(key))
            BubbleCreator.getInstance(App.getAppContext()).updateBubblePrefs();
        else if (Constants.SETTING_SHOW_ON_LOCKSCREEN.equals(key))
            BubbleCreator.getInstance(App.getAppContext()).LockScreenToggle(sharedPreferences.getBoolean(key, true));
    }
}
