/*
 * Holds shared string keys and fixed numbers as static final fields, so code that stores a value
 * and code that reads it use the same key. In this document, ApplicationAdapter reads
 * KEY_USER_APPS and KEY_SYSTEM_APPS from the map its constructor receives, and LogAdapter formats
 * every row's time with DATETIME_FORMAT.
 */
package com.branorix.bubblefication;

public class Constants {

    /**
     * Keys of the two inner maps the ApplicationAdapter constructor reads; the map passed in must
     * hold both.
     */
    public static final String KEY_USER_APPS = "com.branorix.bubbleficationkey_user_apps";
    public static final String KEY_SYSTEM_APPS = "com.branorix.bubbleficationkey_system_apps";
    public static final String KEY_ENABLED_APPS = "com.branorix.bubbleficationkey_enabled_apps";

    /**
     * String keys for notification fields. Every value in this group differs, NOTIFICATION_ACTIONS
     * and NOTIFICATION_PENDING_INTENT included, so values stored under them cannot overwrite one
     * another.
     */
    public static final String NOTIFICATION_ACTIONS = "com.branorix.bubbleficationnotification_actions2";
    public static final String NOTIFICATION_KEY = "com.branorix.bubblefication.notification_id";
    public static final String NOTIFICATION_PACKAGE_NAME = "com.branorix.bubbleficationnotification_package_name";
    public static final String NOTIFICATION_TITLE = "com.branorix.bubbleficationnotification_title";
    public static final String NOTIFICATION_HEADER = "com.branorix.bubbleficationnotification_header";
    public static final String NOTIFICATION_CONTENT = "com.branorix.bubbleficationnotification_content";
    public static final String NOTIFICATION_ONGOING = "com.branorix.bubbleficationnotification_ongoing";
    public static final String NOTIFICATION_BG_COLOUR = "com.branorix.bubbleficationnotification_bg_colour";
    public static final String NOTIFICATION_DATA = "com.branorix.bubblefication.notification_data";
    public static final String NOTIFICATION_TIME = "com.branorix.bubbleficationnotification_time";
    public static final String NOTIFICATION_ICON = "com.branorix.bubbleficationnotification_icon";

    public static final String NOTIFICATION_PENDING_INTENT = "com.branorix.bubbleficationnotification_actions";
    public static final String NOTIFICATION_ACTION_DELETE = "com.branorix.bubbleficationnotification_action_delete";

    /**
     * These equal Android's Settings action strings for the notification listener settings screen
     * and the overlay permission screen, so they can be used as Intent actions.
     */
    public static final String NOTIFICATION_PERMISSION_STRING = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";
    public static final String PERMISSION_ACTIVITY = "android.settings.action.MANAGE_OVERLAY_PERMISSION";

    public static final String BUBBLE_REMOVED = "com.branorix.bubbleficationnotification_removed";

    public static final String SMS = "com.branorix.bubbleficationpackage_type_sms";

    public static final int MAX_LOGS_COUNT_TO_RETRIEVE = 20;

    public static final int CODE_DRAW_OVER_OTHER_APP_PERMISSION = 2084;

    /**
     * Setting keys; all but SETTING_PERFORM_ACTION_ON_CLICK carry the package prefix. Every value
     * in the group differs, so each setting is stored under its own key.
     */
    public static final String SETTING_START_ON_BOOT = "com.branorix.bubbleficationstart_on_boot";
    public static final String SETTING_CLEAR_LOG = "com.branorix.bubbleficationclear_notification_log";
    public static final String SETTING_BG_COLOUR = "com.branorix.bubbleficationbubble_background_colour";
    public static final String SETTING_BADGE_COLOUR = "com.branorix.bubbleficationbubble_badge_colour";
    public static final String SETTING_TEXT_COLOUR = "com.branorix.bubbleficationbubble_text_colour";
    public static final String SETTING_BUBBLE_TRANSPARENCY = "com.branorix.bubbleficationsetting_bubble_alpha";
    public static final String SETTING_MULTIPLE_BUBBLES = "com.branorix.bubbleficationmultiple_bubbles";
    public static final String SETTING_AUTO_REMOVE_BUBBLES = "com.branorix.bubbleficationauto_remove_bubbles";
    public static final String SETTING_AUTO_EXPAND_BUBBLE = "com.branorix.bubbleficationauto_expand_bubbles";
    public static final String SETTING_SHOW_BADGE = "com.branorix.bubbleficationsetting_show_badge";
    public static final String SETTING_PERFORM_ACTION_ON_CLICK = "start_app_on_click";
    public static final String SETTING_REMOVE_NOTIFICATION = "com.branorix.bubbleficationsetting_remove_notification";
    public static final String SETTING_START_RIGHT_SIDE = "com.branorix.bubbleficationsetting_start_side";
    public static final String SETTING_ALWAYS_REMOVE_BUBBLE = "com.branorix.bubbleficationsetting_always_remove_bubble";
    public static final String SETTING_ALWAYS_DEFAULT_ACTION = "com.branorix.bubbleficationsetting_always_default_action";
    public static final String SETTING_REMOVE_ALL_NOTIFICATIONS_OF_APP = "com.branorix.bubbleficationsetting_remove_all_notifications_of_app";
    public static final String SETTING_INCLUDE_ONGOING = "com.branorix.bubbleficationinclude_ongoing";
    public static final String SETTING_BUBBLE_SIZE = "com.branorix.bubbleficationsetting_bubble_size";
    public static final String SETTING_SHOW_ON_LOCKSCREEN = "com.branorix.bubbleficationsetting_show_on_lockscreen";
    public static final String SETTING_LONG_PRESS_EXCLUDE = "com.branorix.bubbleficationlong_press_exclude";
    public static final String SETTING_UNLOCK_DEVICE = "com.branorix.bubbleficationsetting_unlock_device";

    public final static int DIVIDE_CLOSE_BUBBLE_Y_PARAM = 8;

    /**
     * A SimpleDateFormat pattern with a two-digit day, two-digit month and four-digit year, then
     * 24-hour hour and minute, 16 characters in all.
     */
    public final static String DATETIME_FORMAT = "dd-MM-yyyy HH:mm";

    public final static int DEFAULT_DAYS_TO_LOG = 1;

    /**
     * These two values differ, so comparing a string against one of them can never match the
     * other.
     */
    public final static String SINGLE_BUBBLE_PACKAGE = "com.branorix.bubblefication.single_bubble_package";
    public final static String TEST_BUBBLE_PACKAGE = "com.branorix.bubblefication.test_bubble_package";
}
