/*
 * Shows incoming notifications as floating "bubble" windows drawn straight onto the WindowManager,
 * one bubble per package key, plus a hidden single bubble and a test bubble that are reused rather
 * than destroyed. Each bubble is two separate windows: a round image layout with a count badge,
 * and a text layout that expands beside it. getInstance builds the singleton; createBubble adds
 * the windows and wires the touch handling; setBubbleContent fills in the texts and may
 * auto-expand them. Dragging moves the window, slides in a shared close target, and on release
 * removes the bubble, toggles its text or slides it back to a screen edge through reset,
 * moveToSide and bounce. Timed motion runs through PreciseCountdown callbacks that post each step
 * to the main looper, and all bubbles share bubbleMap, szWindow, the cached preference fields and
 * the animating, animated and bounceCanceled flags.
 */
package com.branorix.bubblefication;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.branorix.bubblefication.Adapters.ActionAdapter;
import com.branorix.bubblefication.Data.AppDb;
import com.branorix.bubblefication.Data.AppInfo;
import com.branorix.bubblefication.Data.Bubble;
import com.branorix.bubblefication.Data.PreciseCountdown;
import com.branorix.bubblefication.Other.Helpers;
import com.branorix.bubblefication.Other.MaxHeightScrollView;
import com.makeramen.roundedimageview.RoundedDrawable;
import com.makeramen.roundedimageview.RoundedImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Window params x and y are treated as offsets from the screen centre: the right edge is near x =
 * szWindow.x / 2 and the bottom near y = szWindow.y / 2. Negative x therefore means the left half
 * of the screen.
 */
public class BubbleCreator {

    /**
     * Created lazily by getInstance and kept for the life of the process; it holds the Context
     * passed on the first call.
     */
    private static BubbleCreator instance;
    /**
     * A touch counts as a click only when it is released less than 15 px from where it went down
     * and less than 300 ms after the last ACTION_DOWN recorded in clickMs.
     */
    private final int CLICK_DURATION_THRESHOLD = 300, CLICK_DISTANCE_THRESHOLD = 15;
    /**
     * Each LongPressRunnable reads this map through a weak reference, so updateEnabledApps refills
     * this same instance instead of assigning a new map.
     */
    public HashMap<String, AppInfo> enabledAppInfoMap;
    /**
     * Disabled when a bubble is clicked on a locked device and the unlock setting is on, so the
     * notification's action can open.
     */
    public KeyguardManager.KeyguardLock keyguardLock;
    // holds all active bubble views and their last y position
    private HashMap<String, Bubble> bubbleMap;
    /**
     * Last y of each bubble, saved on every touch down and up; createBubble and toInitialYPosition
     * read it back to put a bubble where it was.
     */
    private HashMap<String, Integer> bubbleLocationMap;
    /**
     * Reread from preferences on every createBubble call; reset uses it only for bubbles that are
     * not currently visible.
     */
    private boolean isRightSide;
    private int badgeColour;
    /**
     * Set on every ACTION_MOVE and cleared on ACTION_UP; both phases of a running bounce check it
     * on each tick and stop moving once a new drag starts.
     */
    private boolean bounceCanceled;
    private WindowManager windowManager;
    private boolean showBadge;
    /**
     * Turned into window alpha as (value + 1) / 10, so the default 9 gives fully opaque 1.0 and 0
     * gives 0.1.
     */
    private int bubbleTransparency;
    private Context context;
    private LayoutInflater inflater;
    private int textColour;
    private boolean showOnLockscreen;
    private boolean alwaysRemoveBubble;
    private boolean removeNotification;
    private boolean removeAllNotificationsOfApp;
    private ImageView closeBubble;
    /**
     * The close target's y is shared: the drop test on ACTION_UP, checkForCloseButton and the snap
     * animation all compare bubble positions against it.
     */
    private WindowManager.LayoutParams closeBubbleParams;
    /**
     * True only while the snap-to-close animation runs; a release during that time is treated as a
     * drop on the close target.
     */
    private boolean animating;
    // time of the last touch down
    private long clickMs;
    // whether a text layout may currently be expanded
    private boolean textViewVisible;
    private int bgColour;
    private int bubbleSize;
    /**
     * Display size in pixels, refreshed by updateWindowSize; all edge, stacking and close-target
     * positions are derived from it.
     */
    private Point szWindow;
    /**
     * Created on the thread that builds the singleton; it runs the delayed long-press runnables,
     * which clearBubbleService drops in one call.
     */
    private Handler handler;
    public String lastPackageName;
    /**
     * The resting close target sits szWindow.y / divideBy above the bottom edge;
     * changeConfiguration switches it to 5 in landscape.
     */
    private int divideBy;
    /**
     * The most recent action dialog; the unlocked click path checks it so a second dialog is not
     * opened while one is showing.
     */
    private AlertDialog alertDialog;
    /**
     * Becomes true when a snap animation ends, so later moves inside the close area jump straight
     * onto the target; reset, leaving the area and removeView clear it.
     */
    private boolean animated;

    /**
     * Caches every bubble preference in fields, so later preference changes take effect only after
     * updateBubbleTheme or updateBubblePrefs rereads them.
     */
    private BubbleCreator(Context context) {
        this.context = context;
        enabledAppInfoMap = AppDb.getInstance(context).getEnabledApps();
        bubbleMap = new HashMap<>();
        bubbleLocationMap = new HashMap<>();
        // Bound to the looper of the constructing thread; the long-press runnables posted on touch
        // down run there.
        handler = new Handler();
        inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        szWindow = new Point();

        // load the default bubble preferences
        bgColour = PreferenceManager.getDefaultSharedPreferences(context).getInt(Constants.SETTING_BG_COLOUR, context.getResources().getColor(R.color.colorPrimary));
        textColour = PreferenceManager.getDefaultSharedPreferences(context).getInt(Constants.SETTING_TEXT_COLOUR, context.getResources().getColor(android.R.color.white));
        badgeColour = PreferenceManager.getDefaultSharedPreferences(context).getInt(Constants.SETTING_BADGE_COLOUR, context.getResources().getColor(R.color.colorAccent));
        showBadge = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Constants.SETTING_SHOW_BADGE, true);
        isRightSide = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Constants.SETTING_START_RIGHT_SIDE, true);
        bubbleTransparency = PreferenceManager.getDefaultSharedPreferences(context).getInt(Constants.SETTING_BUBBLE_TRANSPARENCY, 9);
        // The size preference is stored in dp (default 50) and converted once to pixels; every
        // layout calculation below uses this pixel value.
        bubbleSize = (int) Helpers.convertDpToPixel(PreferenceManager.getDefaultSharedPreferences(context).getInt(Constants.SETTING_BUBBLE_SIZE, 50), context);
        showOnLockscreen = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Constants.SETTING_SHOW_ON_LOCKSCREEN, true);
        alwaysRemoveBubble = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Constants.SETTING_ALWAYS_REMOVE_BUBBLE, false);
        removeNotification = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Constants.SETTING_REMOVE_NOTIFICATION, false);
        removeAllNotificationsOfApp = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Constants.SETTING_REMOVE_ALL_NOTIFICATIONS_OF_APP, false);
        // A keyguard lock named after the app; the click handler disables it to get past the lock
        // screen.
        keyguardLock = ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock(context.getResources().getString(R.string.app_name));

        // show bubble on lockscreen?
        int windowMode = showOnLockscreen ? WindowManager.LayoutParams.TYPE_SYSTEM_ERROR : WindowManager.LayoutParams.TYPE_PHONE;

        updateWindowSize(); // update window for close bubble param placement
        // Created once and shared by every bubble; the close image itself is added later, by the
        // first createBubble call.
        closeBubbleParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowMode,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSPARENT);

        // positions the close bubble near the bottom of the screen
        divideBy = Constants.DIVIDE_CLOSE_BUBBLE_Y_PARAM;
        // The close target rests divideBy-th of the height above the bottom edge: with a height of
        // 2000 and divideBy 5, y = 1000 - 400 = 600.
        closeBubbleParams.y = szWindow.y / 2 - (szWindow.y / divideBy);
        // -1 marks that no touch has gone down yet.
        clickMs = -1;
        animated = false;

        // create the hidden single bubble
        Bubble bubble = createBubble(Constants.SINGLE_BUBBLE_PACKAGE);
        // The single bubble exists from the start but stays hidden until setBubbleContent gives it
        // content and shows it.
        bubble.bubbleLayout.setVisibility(View.GONE);
    }

    // create a bubble layout and add it to the view
    public Bubble createBubble(final String packageName) {
        // An existing bubble is returned unchanged, so repeated calls for one package never add a
        // second set of windows.
        Bubble bubble = bubbleMap.get(packageName);
        // Reread even for an existing bubble, so a side change in settings is honoured by the next
        // reset of a hidden bubble.
        isRightSide = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Constants.SETTING_START_RIGHT_SIDE, true);
        if (bubble == null) {
            bubble = new Bubble();
            // A new bubble starts with a zero count, on the right, with an empty drag history used
            // by the snap-to-close direction.
            bubble.messageCount = 0;
            bubble.packageName = packageName;
            bubble.isLeft = false;
            bubble.lastLocations = new ArrayList<>();
            final Bubble finalBubble = bubble;

            // set the window type
            int windowType = showOnLockscreen ? WindowManager.LayoutParams.TYPE_SYSTEM_ERROR : WindowManager.LayoutParams.TYPE_PHONE;

            // our bubble layouts
            final RelativeLayout bubbleLayout = (RelativeLayout) inflater.inflate(R.layout.bubble_imagelayout, null).findViewById(R.id.bubbleLayout);
            final LinearLayout bubbleTextLayout = (LinearLayout) inflater.inflate(R.layout.bubble_textlayout, null).findViewById(R.id.textLayout);
            final RoundedImageView bubbleImage = (RoundedImageView) bubbleLayout.findViewById(R.id.bubbleImg);
            final TextView headerTextView = (TextView) bubbleTextLayout.findViewById(R.id.bubbleHeader);
            final MaxHeightScrollView maxHeightScrollView = (MaxHeightScrollView) bubbleTextLayout.findViewById(R.id.maxheightscrollview);

            // layout params for the views
            final WindowManager.LayoutParams params;
            // The text window has the fixed content_width and wraps its height;
            // positionBubbleTextLayout moves it beside the bubble.
            final WindowManager.LayoutParams textParams = new WindowManager.LayoutParams(
                    (int) context.getResources().getDimension(R.dimen.content_width),
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    windowType,
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSPARENT);

            // hide until the content is set
            bubbleLayout.setVisibility(View.GONE);
            bubbleTextLayout.setVisibility(View.GONE);

            // grading out the bubble
            double alpha = (bubbleTransparency + 1) / 10.0;

            final TextView bubbleBadge = (TextView) bubbleLayout.findViewById(R.id.bubbleCounter);

            // layout params for the imageview
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    windowType,
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSPARENT);

            params.alpha = (float) alpha;
            params.width = bubbleSize;
            params.height = bubbleSize;

            // The runnable is created once per bubble and reposted on each touch down, so
            // removeCallbacks can cancel exactly this instance.
            bubble.bubbleLongPressed = new LongPressRunnable(enabledAppInfoMap, bubble.packageName);

            // hide the textlayout when the bubble layout is touched
            bubbleLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    bubbleTextLayout.setVisibility(View.GONE);
                    updateBadge(packageName);
                    params.alpha = (float) ((bubbleTransparency + 1) / 10.0);
                    params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                    updateViewLayoutSafe(view, params);
                    updateViewLayoutSafe(bubbleTextLayout, bubbleTextLayout.getLayoutParams());
                    cutOffBubble(packageName, false);
                    return false;
                }
            });

            // touch listener for bubble header
            headerTextView.setOnTouchListener(getBubbleTouchListener(packageName, true));
            // The header listener consumes its events (true) while the scroll view's listener
            // returns false, so the content can still scroll while a tap on it still opens the
            // app.
            maxHeightScrollView.setOnTouchListener(getBubbleTouchListener(packageName, false));

            bubbleImage.setOnTouchListener(new View.OnTouchListener() {
                private int initialX, initialY;
                private float initialTouchX, initialTouchY;

                @Override
                public boolean onTouch(final View view, MotionEvent event) {
                    switch (event.getAction()) {
                        // The window origin and raw touch point are stored so each ACTION_MOVE
                        // applies only the finger's delta to the starting position.
                        case MotionEvent.ACTION_DOWN:
                            initialX = params.x;
                            initialY = params.y;
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();

                            // save bubble y location
                            bubbleLocationMap.put(packageName, params.y);

                            bubbleImage.startAnimation(AnimationUtils.loadAnimation(context, R.anim.press_in));
                            // long press to exclude app
                            handler.postDelayed(finalBubble.bubbleLongPressed, 750);

                            // reset clickMs
                            clickMs = System.currentTimeMillis();
                            // Returning true on ACTION_DOWN is what keeps the later MOVE and UP
                            // events of this gesture coming to this listener.
                            return true;
                        case MotionEvent.ACTION_UP:
                            // save bubble y location
                            bubbleLocationMap.put(packageName, params.y);

                            // disable long press handler
                            handler.removeCallbacks(finalBubble.bubbleLongPressed);
                            updateBadge(packageName);
                            bounceCanceled = false;

                            // if the bubble is dropped on the close button, remove it
                            if ((Math.abs(params.y - closeBubbleParams.y) < 2 && params.x < 2) || animating) {
                                // The saved y is rolled back to the pre-drag y so a reused single
                                // or test bubble comes back where it was; cancelAnimation stops a
                                // snap still in progress.
                                bubbleLocationMap.put(packageName, initialY);
                                finalBubble.cancelAnimation = true;
                                removeView(packageName, true);
                            }
                            // it was a click
                            else if (Helpers.getDistance(initialTouchX, event.getRawX(), initialTouchY, event.getRawY()) < CLICK_DISTANCE_THRESHOLD && (System.currentTimeMillis() - clickMs) < CLICK_DURATION_THRESHOLD) {

                                // text view isn't visible, so expand it out
                                if (bubbleTextLayout.getVisibility() != View.VISIBLE) {
                                    // Collapsing every other bubble first leaves at most one
                                    // expanded text layout before this one is opened beside its
                                    // bubble.
                                    resetAllBubblePositions(packageName);
                                    positionBubbleTextLayout(packageName, params);
                                    bubbleTextLayout.setVisibility(View.VISIBLE);
                                    bubbleBadge.setVisibility(View.GONE);
                                    params.alpha = 1.0f;
                                    // While expanded the bubble is drawn whole, with no part cut
                                    // off at the edge.
                                    cutOffBubble(packageName, true);
                                } else { // text view is visible so hide it!
                                    params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                                    bubbleTextLayout.setVisibility(View.GONE);
                                    params.alpha = (float) ((bubbleTransparency + 1) / 10.0);
                                    // Passing the current x keeps the collapsed bubble on the side
                                    // it is already on.
                                    reset(packageName, params.x);
                                    cutOffBubble(packageName, false);
                                }
                                // Both windows are pushed after the branch so the alpha, flag and
                                // visibility changes show together.
                                updateViewLayoutSafe(bubbleLayout, params);
                                updateViewLayoutSafe(bubbleTextLayout, bubbleTextLayout.getLayoutParams());
                            } else {
                                // A drag that ended away from the close target slides back to the
                                // nearer edge with a bounce.
                                params.alpha = (float) ((bubbleTransparency + 1) / 10.0);
                                reset(packageName, params.x, true);
                            }
                            bubbleImage.startAnimation(AnimationUtils.loadAnimation(context, R.anim.press_out));
                            // Runs after every release, so the close target slides away whether
                            // the bubble was removed, clicked or dropped elsewhere.
                            toggleCloseBubble(false);
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            // calculate new x, y coordinates
                            params.x = initialX + (int) (event.getRawX() - initialTouchX);
                            params.y = initialY + (int) (event.getRawY() - initialTouchY);
                            // Raising the flag stops any bounce still running from an earlier
                            // release.
                            bounceCanceled = true;
                            // The whole bubble is shown while dragging, even in lock-screen mode
                            // where it is normally partly cut off.
                            cutOffBubble(packageName, true);

                            float distanceMoved = Helpers.getDistance(initialTouchX, event.getRawX(), initialTouchY, event.getRawY());

                            // show the remove bubble
                            if (distanceMoved > 5) {
                                toggleCloseBubble(true);
                                hideAllTextViews(); // hide any expanded text
                            }
                            // if they moved out of the bubble, then cancel the long press
                            if (distanceMoved > bubbleSize / 4) {
                                handler.removeCallbacks(finalBubble.bubbleLongPressed);
                            }

                            // check if there is an overlap between the bubble and close button
                            boolean isCloseSelected = checkForCloseButton(params.x, params.y, bubbleLayout.getWidth(), bubbleLayout.getHeight());

                            if (isCloseSelected) {
                                // stick to the close button
                                Point p = new Point(params.x, params.y);
                                // lastLocations holds recent positions newest first; index 3 is
                                // four moves back, so the approach direction comes from the path
                                // of the drag rather than only the current point.
                                if (finalBubble.lastLocations.size() > 3)
                                    p = finalBubble.lastLocations.get(3);

                                // The angle from the reference point to the close target is mapped
                                // into 0 to 360 degrees before it is used.
                                double rad = Math.atan2(-closeBubbleParams.y - p.y, closeBubbleParams.x - p.x);
                                double angle = Math.toDegrees(rad);
                                if (angle < 0) {
                                    angle += 360;
                                }

                                // The snap target is a quarter of the bubble away from the close
                                // centre along that angle; at 0 degrees with a 150 px bubble, addX
                                // = 37 and addY = 0.
                                double addX = ((bubbleSize / 4) * Math.cos(Math.PI * angle / 180));
                                double addY = ((bubbleSize / 4) * Math.sin(Math.PI * angle / 180));

                                int angleX = closeBubbleParams.x + (int) addX;
                                int angleY = closeBubbleParams.y - (int) addY;

                                // animate towards the close button once
                                if (!animated) {
                                    // Only one snap animation may run at a time across all
                                    // bubbles.
                                    if (!animating) {
                                        animating = true;
                                        // Twenty evenly spaced points from the current position
                                        // toward the target, stopping at 19/20 of the way: for
                                        // distX = 100 the x offsets are 0, 5, ..., 95.
                                        double distX = angleX - params.x;
                                        double distY = -angleY + params.y;
                                        final ArrayList<Point> points = new ArrayList<>();
                                        for (int i = 0; i < 20; i++) {
                                            int x = params.x + (int) (distX / 20 * i);
                                            int y = params.y - (int) (distY / 20 * i);
                                            points.add(new Point(x, y));
                                        }
                                        // Points 15 to 19 are appended in reverse, giving 25
                                        // frames that reach the target area and then ease back a
                                        // little.
                                        List<Point> tempPoints = new ArrayList<>(points.subList(15, 20));
                                        Collections.reverse(tempPoints);
                                        points.addAll(tempPoints);
                                        // Each tick posts one frame to the main looper, where the
                                        // window is moved to the next point.
                                        new PreciseCountdown(200, 8, 0) {
                                            int counter = 0;

                                            @Override
                                            public void onTick(long l) {
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    public void run() {
                                                        // Frames stop once the list runs out; if the bubble
                                                        // was dropped meanwhile, the countdown is cancelled
                                                        // and finished at once.
                                                        if (!finalBubble.cancelAnimation && counter < points.size()) {
                                                            params.x = points.get(counter).x;
                                                            params.y = points.get(counter).y;
                                                            counter++;
                                                            updateViewLayoutSafe(bubbleLayout, params);
                                                        } else if (finalBubble.cancelAnimation) {
                                                            cancel();
                                                            onFinished();
                                                        }
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onFinished() {
                                                // Marking the snap as done makes later moves inside
                                                // the close area jump straight onto the target.
                                                animated = true;
                                                animating = false;
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    public void run() {
                                                        // The bubble may have been detached by removeView
                                                        // while the animation ran, and updating a detached
                                                        // view would throw.
                                                        if (bubbleLayout.getParent() != null) {
                                                            params.x = 0;
                                                            // The final position matches the drop test on
                                                            // ACTION_UP exactly: x = 0 and y equal to the
                                                            // resting close-target y.
                                                            params.y = szWindow.y / 2 - (szWindow.y / divideBy);
                                                            windowManager.updateViewLayout(bubbleLayout, params);
                                                        }
                                                    }
                                                });
                                            }
                                        }.start();
                                    }
                                } else {
                                    // After the first snap, the bubble stays pinned on the close
                                    // target for as long as the finger remains inside the close
                                    // area.
                                    params.y = szWindow.y / 2 - (szWindow.y / divideBy);
                                    params.x = 0;
                                    windowManager.updateViewLayout(bubbleLayout, params);
                                }
                            } else {
                                // move to normal position
                                animated = false;
                                // y is stored negated, and the list is capped at 10 entries by
                                // dropping the oldest.
                                finalBubble.lastLocations.add(0, new Point(params.x, -params.y));
                                if (finalBubble.lastLocations.size() > 10) {
                                    finalBubble.lastLocations.remove(finalBubble.lastLocations.size() - 1);
                                }
                                windowManager.updateViewLayout(bubbleLayout, params);
                            }
                            return true;
                        case MotionEvent.ACTION_CANCEL:
                            // A cancelled gesture hides the close target at once, without its
                            // slide-out animation, and drops the pending long press.
                            closeBubble.setVisibility(View.GONE);
                            handler.removeCallbacks(finalBubble.bubbleLongPressed);
                            return true;
                    }
                    return false;
                }
            });

            // The test and single bubbles keep their own y. A regular bubble returns to its saved
            // y, or else stacks under the lowest bubble on its side: if getBottomBubble gives 200
            // with a 150 px bubble, y = 200 + 5 + 150 = 355.
            if (!packageName.equals(Constants.TEST_BUBBLE_PACKAGE) && !packageName.equals(Constants.SINGLE_BUBBLE_PACKAGE)) {
                if (bubbleLocationMap.get(packageName) != null) {
                    params.y = bubbleLocationMap.get(packageName);
                } else {
                    params.y = getBottomBubble(isRightSide) + 5 + bubbleSize;
                }
            }

            // One close target is shared by every bubble; it is added to the window manager only
            // once, on first use.
            if (closeBubble == null) {
                closeBubble = new ImageView(context);
                closeBubble.setImageResource(R.drawable.closebubble);
                windowManager.addView(closeBubble, closeBubbleParams);
                closeBubble.setVisibility(View.GONE);
            }
            // Both windows must be attached before they are stored, because later updates call
            // updateViewLayout on them.
            windowManager.addView(bubbleLayout, params);
            windowManager.addView(bubbleTextLayout, textParams);
            closeBubble.setVisibility(View.GONE);

            // save references to layouts
            bubble.bubbleLayout = bubbleLayout;
            bubble.textLayout = bubbleTextLayout;
            bubbleMap.put(packageName, bubble);

            // reset the position of the new bubble (left, right)
            reset(packageName, 0);
        }
        return bubble;
    }

    // updates the TextViews / bubble image with new data
    public void setBubbleContent(String packageName, final String header, String title, String content, Bitmap icon) {
        // packageName must already have a bubble from createBubble; its views are looked up from
        // the stored layouts.
        Bubble bubble = bubbleMap.get(packageName);
        final RelativeLayout bubbleView = bubble.bubbleLayout;
        final LinearLayout textView = bubble.textLayout;
        final RoundedImageView bubbleImage = (RoundedImageView) bubbleView.findViewById(R.id.bubbleImg);
        MaxHeightScrollView maxHeightScrollView = (MaxHeightScrollView) textView.findViewById(R.id.maxheightscrollview);
        TextView headerTextView = (TextView) textView.findViewById(R.id.bubbleHeader);
        TextView titleTextView = (TextView) maxHeightScrollView.findViewById(R.id.bubbleTitle);
        TextView contentTextView = (TextView) maxHeightScrollView.findViewById(R.id.bubbleContent);

        TextView bubbleBadge = (TextView) bubbleView.findViewById(R.id.bubbleCounter);

        // All text views are made visible again first, because an earlier call may have hidden
        // some of them.
        maxHeightScrollView.setVisibility(View.VISIBLE);
        titleTextView.setVisibility(View.VISIBLE);
        contentTextView.setVisibility(View.VISIBLE);
        // The title is dropped if it repeats the header or the whole content, and the first
        // content line is dropped if it repeats the title ignoring case and edge spaces: title
        // "Meeting" with content "meeting\nat noon" leaves content "at noon".
        String[] contents = content.split("\n");
        if (title.equals(header) || title.equals(content))
            title = "";
        if (contents.length > 0 && contents[0].trim().toLowerCase().equals(title.trim().toLowerCase()))
            content = TextUtils.join("\n", Arrays.copyOfRange(contents, 1, contents.length));

        // hide the views if they do not have content
        if (header.equals(""))
            headerTextView.setVisibility(View.GONE);
        if (title.equals(""))
            titleTextView.setVisibility(View.GONE);
        // The title is bold only when content follows it; shown on its own it stays normal weight.
        if (content.equals("")) {
            contentTextView.setVisibility(View.GONE);
            titleTextView.setTypeface(null, Typeface.NORMAL);
        } else {
            titleTextView.setTypeface(null, Typeface.BOLD);
        }

        // set the title, content, etc
        bubbleImage.setImageBitmap(icon);
        headerTextView.setText(header);
        titleTextView.setText(title);
        contentTextView.setText(content);

        // No package key matches "", so every bubble, this one included, is collapsed and moved to
        // its side before the optional auto-expand below reopens this one.
        resetAllBubblePositions("");
        // Rereads the theme preferences and restyles every bubble, which also rebuilds each
        // rounded image from its bitmap.
        updateBubbleTheme();
        updateBadge(packageName);

        // restore the single bubble's position if it is hidden
        if (packageName.equals(Constants.SINGLE_BUBBLE_PACKAGE) && bubbleView.getVisibility() != View.VISIBLE) {
            toInitialYPosition(Constants.SINGLE_BUBBLE_PACKAGE);
        }

        // auto expand the bubble view and text view
        if (!header.equals("") || !title.equals("") || !content.equals("")) {

            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Constants.SETTING_AUTO_EXPAND_BUBBLE, true)) {
                textViewVisible = true;
                WindowManager.LayoutParams bubbleParams = (WindowManager.LayoutParams) bubbleView.getLayoutParams();
                // Clearing NO_LIMITS keeps the expanded bubble window inside the screen bounds.
                bubbleParams.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                if (showOnLockscreen) {
                    cutOffBubble(packageName, true);
                }
                // The expanded bubble is drawn fully opaque whatever the transparency setting.
                bubbleParams.alpha = 1.0f;
                positionBubbleTextLayout(packageName, bubbleParams);
                bubbleBadge.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
                updateViewLayoutSafe(bubbleView, bubbleParams);
            }

            // show the bubble
            bubbleView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both directions do nothing when the target is already in the requested state, so repeated
     * MOVE events do not restart the animation.
     */
    private void toggleCloseBubble(boolean show) {
        if (show && closeBubble.getVisibility() != View.VISIBLE) {
            // The target starts at y = szWindow.y / 2, the bottom edge, and rises into place.
            closeBubbleParams.y = szWindow.y / 2;
            windowManager.updateViewLayout(closeBubble, closeBubbleParams);
            closeBubble.setVisibility(View.VISIBLE);
            new PreciseCountdown(100, 10) {
                // The expression reduces to szWindow.y / divideBy: with 2000 and 5 the target
                // travels 400 px in steps of 40.
                int length = (szWindow.y / 2) - ((szWindow.y / 2) - (szWindow.y / divideBy));

                @Override
                public void onTick(long l) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            closeBubbleParams.y -= length / 10;
                            windowManager.updateViewLayout(closeBubble, closeBubbleParams);
                        }
                    });
                }

                @Override
                public void onFinished() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Setting the final y exactly removes any rounding error left by the
                            // integer steps.
                            closeBubbleParams.y = szWindow.y / 2 - (szWindow.y / divideBy);
                            windowManager.updateViewLayout(closeBubble, closeBubbleParams);
                        }
                    });
                }
            }.start();
        } else if (!show && closeBubble.getVisibility() == View.VISIBLE) {
            // Hiding runs the same steps downward and makes the target GONE only once it is back
            // at the bottom edge.
            new PreciseCountdown(100, 10) {
                int length = (szWindow.y / 2) - ((szWindow.y / 2) - (szWindow.y / divideBy));

                @Override
                public void onTick(long l) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            closeBubbleParams.y += length / 10;
                            windowManager.updateViewLayout(closeBubble, closeBubbleParams);
                        }
                    });
                }

                @Override
                public void onFinished() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            closeBubble.setVisibility(View.GONE);
                            windowManager.updateViewLayout(closeBubble, closeBubbleParams);
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * Opens the text window on the inner side of the bubble, level with it. On a 1080 px wide
     * screen with a 150 px bubble and 600 px content_width, a right-side bubble gives x = 540 -
     * (150 + 300) = 90, leaving a bubble-wide gap at the right edge.
     */
    public void positionBubbleTextLayout(String packageName, WindowManager.LayoutParams bubbleParams) {
        Bubble bubble = bubbleMap.get(packageName);
        if (bubble != null) {
            LinearLayout bubbleTextLayout = bubble.textLayout;
            WindowManager.LayoutParams tParams = (WindowManager.LayoutParams) bubbleTextLayout.getLayoutParams();
            int width = (int) context.getResources().getDimension(R.dimen.content_width) / 2;
            if (bubbleParams.x >= 0) {
                tParams.x = (szWindow.x / 2) - (bubbleSize + width);
                tParams.y = bubbleParams.y;
            } else {
                tParams.x = (-(szWindow.x / 2)) + (bubbleSize + width);
                tParams.y = bubbleParams.y;
            }
            windowManager.updateViewLayout(bubbleTextLayout, tParams);
        }
    }

    // removes the bubble and its text layout from the window
    public void removeView(String packageName, final boolean fromCloseBubble) {
        // With multiple bubbles turned off every removal except the test bubble's acts on the
        // single bubble.
        final boolean multiBubbles = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Constants.SETTING_MULTIPLE_BUBBLES, true);

        if (!multiBubbles && !packageName.equals(Constants.TEST_BUBBLE_PACKAGE)) {
            packageName = Constants.SINGLE_BUBBLE_PACKAGE;
        }

        final Bubble bubble = bubbleMap.get(packageName);
        if (bubble != null) {

            final LinearLayout textLayout = bubble.textLayout;
            final RelativeLayout imageLayout = bubble.bubbleLayout;
            final WindowManager.LayoutParams params = (WindowManager.LayoutParams) bubble.bubbleLayout.getLayoutParams();

            final String finalPackageName = packageName;
            // During the countdown the bubble is held on the close target if it was dropped there;
            // the real hide or removal happens in onFinished.
            new PreciseCountdown(100, 10) {
                @Override
                public void onTick(long l) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (fromCloseBubble) {
                                params.y = closeBubbleParams.y;
                                params.x = 0;
                                windowManager.updateViewLayout(imageLayout, params);
                            }
                        }
                    });
                }

                @Override
                public void onFinished() {
                    // Clearing cancelAnimation lets the next snap animation on this bubble run.
                    bubble.cancelAnimation = false;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The single and test bubbles, and any bubble while multiple bubbles
                            // are off, are only hidden so their windows can be reused; others are
                            // detached and forgotten, so a later createBubble builds fresh
                            // windows.
                            if (!multiBubbles || finalPackageName.equals(Constants.TEST_BUBBLE_PACKAGE) || finalPackageName.equals(Constants.SINGLE_BUBBLE_PACKAGE)) {

                                if (textLayout != null)
                                    textLayout.setVisibility(View.GONE);
                                if (imageLayout != null)
                                    imageLayout.setVisibility(View.GONE);

                            } else {
                                bubbleMap.remove(finalPackageName);
                                if (textLayout.getParent() != null)
                                    windowManager.removeView(textLayout);
                                bubble.textLayout = null;
                                if (imageLayout.getParent() != null)
                                    windowManager.removeView(imageLayout);
                                bubble.bubbleLayout = null;
                            }
                            updateViewLayoutSafe(imageLayout, imageLayout.getLayoutParams());
                            updateViewLayoutSafe(textLayout, textLayout.getLayoutParams());

                            // allow the snap to the close button again
                            animated = false;

                            // The removal is announced by a local BUBBLE_REMOVED broadcast
                            // carrying the notification key, the package and the remove-all-of-app
                            // flag.
                            if (removeNotification) {
                                Intent intent = new Intent(Constants.BUBBLE_REMOVED);
                                intent.putExtra(Constants.NOTIFICATION_KEY, bubble.notificationKey);
                                intent.putExtra(Constants.NOTIFICATION_PACKAGE_NAME, bubble.packageName);
                                intent.putExtra(Constants.SETTING_REMOVE_ALL_NOTIFICATIONS_OF_APP, removeAllNotificationsOfApp);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * Applies the cached theme fields to one bubble; the size is set on both the window params and
     * the inner bubbleView so they match.
     */
    private void updateBubbleTheme(Bubble bubble) {
        if (bubble != null) {
            // grading out the bubble
            double alpha = (bubbleTransparency + 1) / 10.0;

            // the parent layout
            RelativeLayout bubbleLayout = bubble.bubbleLayout;

            // layoutparams to set on the parent layout
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) bubbleLayout.getLayoutParams();

            // layoutparams to set the size on the bubble view
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bubbleLayout.findViewById(R.id.bubbleView).getLayoutParams();

            // set the params on the parent layout / bubble view
            params.alpha = (float) alpha;
            params.width = bubbleSize;
            params.height = bubbleSize;

            layoutParams.width = bubbleSize;
            layoutParams.height = bubbleSize;

            // update the bubble theme
            bubble.bubbleLayout.findViewById(R.id.bubbleImg).setBackgroundColor(bgColour);
            bubble.textLayout.setBackgroundColor(bgColour);
            bubble.bubbleLayout.findViewById(R.id.bubbleCounter).setBackgroundColor(badgeColour);

            updateBadge(bubble.packageName);

            MaxHeightScrollView maxHeightScrollView = (MaxHeightScrollView) bubble.textLayout.findViewById(R.id.maxheightscrollview);
            ((TextView) bubble.textLayout.findViewById(R.id.bubbleHeader)).setTextColor(textColour); // header
            ((TextView) bubble.bubbleLayout.findViewById(R.id.bubbleCounter)).setTextColor(textColour); // badge
            ((TextView) maxHeightScrollView.findViewById(R.id.bubbleTitle)).setTextColor(textColour); // title
            ((TextView) maxHeightScrollView.findViewById(R.id.bubbleContent)).setTextColor(textColour); // content

            // update the layout parameters
            bubble.bubbleLayout.findViewById(R.id.bubbleView).setLayoutParams(layoutParams);
            windowManager.updateViewLayout(bubble.bubbleLayout, params);

            // refresh the image
            RoundedImageView imageView = (RoundedImageView) bubble.bubbleLayout.findViewById(R.id.bubbleImg);
            // Setting the source bitmap again makes RoundedImageView build a new rounded drawable
            // for the current size and background.
            imageView.setImageBitmap(((RoundedDrawable) imageView.getDrawable()).getSourceBitmap());
        }
    }

    /**
     * Only the theme fields are reread here; side, lock-screen and removal settings are refreshed
     * elsewhere.
     */
    public void updateBubbleTheme() {
        // update the member fields
        bgColour = PreferenceManager.getDefaultSharedPreferences(context).getInt(Constants.SETTING_BG_COLOUR, context.getResources().getColor(R.color.colorPrimary));
        textColour = PreferenceManager.getDefaultSharedPreferences(context).getInt(Constants.SETTING_TEXT_COLOUR, context.getResources().getColor(android.R.color.white));
        badgeColour = PreferenceManager.getDefaultSharedPreferences(context).getInt(Constants.SETTING_BADGE_COLOUR, context.getResources().getColor(R.color.colorAccent));
        showBadge = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Constants.SETTING_SHOW_BADGE, true);
        bubbleTransparency = PreferenceManager.getDefaultSharedPreferences(context).getInt(Constants.SETTING_BUBBLE_TRANSPARENCY, 9);
        bubbleSize = (int) Helpers.convertDpToPixel(PreferenceManager.getDefaultSharedPreferences(context).getInt(Constants.SETTING_BUBBLE_SIZE, 50), context);

        for (Bubble bubble : bubbleMap.values()) {
            updateBubbleTheme(bubble);
        }
    }

    /**
     * Rereads the three settings that decide what a click or removal does to the bubble and its
     * notification.
     */
    public void updateBubblePrefs() {
        alwaysRemoveBubble = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Constants.SETTING_ALWAYS_REMOVE_BUBBLE, false);
        removeNotification = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Constants.SETTING_REMOVE_NOTIFICATION, false);
        removeAllNotificationsOfApp = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Constants.SETTING_REMOVE_ALL_NOTIFICATIONS_OF_APP, false);
    }

    // updates the badge text on the bubble
    private void updateBadge(String packageName) {
        Bubble b = bubbleMap.get(packageName);
        if (b != null) {
            TextView bubbleBadge = (TextView) b.bubbleLayout.findViewById(R.id.bubbleCounter);
            bubbleBadge.setText(String.valueOf(b.messageCount));
            // The badge appears only when badges are on, the bubble is not the single bubble and
            // there is more than one message: a count of 1 stays hidden.
            bubbleBadge.setVisibility(showBadge && !packageName.equals(Constants.SINGLE_BUBBLE_PACKAGE) && b.messageCount > 1 ? View.VISIBLE : View.GONE);
        }
    }

    // reset all bubbles besides the exception (used when a bubble is clicked)
    public void resetAllBubblePositions(String exception) {
        for (Map.Entry<String, Bubble> entry : bubbleMap.entrySet()) {
            String packageName = entry.getKey();
            Bubble bubble = entry.getValue();
            RelativeLayout bubbleView = bubble.bubbleLayout;
            updateBadge(packageName);
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) bubbleView.getLayoutParams();
            // The excepted bubble stays visible with NO_LIMITS cleared so it keeps within the
            // screen, and textViewVisible records that a text layout may be open.
            if (packageName.equals(exception)) {
                // show the clicked bubble
                params.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                bubbleView.setVisibility(View.VISIBLE);
                textViewVisible = true;
            } else {
                // move other bubbles back to the side
                if (showOnLockscreen) {
                    cutOffBubble(packageName, false);
                } else {
                    params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                }
                bubble.textLayout.setVisibility(View.GONE); // hide as well
                // Passing the current x keeps each bubble on the side it is already on, without a
                // bounce.
                reset(entry.getKey(), params.x, false);
            }
        }
    }

    // hides all textview layouts of the bubbles
    private void hideAllTextViews() {
        // The flag makes this cheap on every drag step: the loop runs only once after a text
        // layout was opened.
        if (textViewVisible) {
            textViewVisible = false;
            for (Bubble bubble : bubbleMap.values()) {
                RelativeLayout bubbleLayout = bubble.bubbleLayout;
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) bubbleLayout.getLayoutParams();
                params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                bubble.textLayout.setVisibility(View.GONE);
                updateViewLayoutSafe(bubble.textLayout, bubble.textLayout.getLayoutParams());
                updateViewLayoutSafe(bubbleLayout, bubbleLayout.getLayoutParams());
            }
        }
    }

    // moves the bubble back to the side of the screen
    public void reset(final String packageName, final int x) {
        reset(packageName, x, false);
    }

    // moves the bubble back to the side of the screen
    private void reset(final String packageName, final int x, boolean allowBounce) {
        // Any reset clears the snap flag, so the next drag can snap to the close target again.
        animated = false;
        Bubble bubble = bubbleMap.get(packageName);
        if (bubble != null) {
            RelativeLayout bubbleLayout = bubble.bubbleLayout;
            TextView bubbleBadge = (TextView) bubbleLayout.findViewById(R.id.bubbleCounter);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bubbleBadge.getLayoutParams();
            WindowManager.LayoutParams bubbleLayoutParams = (WindowManager.LayoutParams) bubbleLayout.getLayoutParams();

            // align the right side
            if (isRightSide && bubbleLayout.getVisibility() != View.VISIBLE) {
                moveToSide(packageName, bubbleLayout, x, false, allowBounce);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                bubble.isLeft = false;
            }
            // align left side
            else if (!isRightSide && bubbleLayout.getVisibility() != View.VISIBLE) {
                moveToSide(packageName, bubbleLayout, x, true, allowBounce);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                bubble.isLeft = true;
            }
            // otherwise stick to the side the bubble is on
            else if (x >= 0) {
                moveToSide(packageName, bubbleLayout, x, false, allowBounce);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                bubble.isLeft = false;
            } else if (x < 0) {
                moveToSide(packageName, bubbleLayout, x, true, allowBounce);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                bubble.isLeft = true;
            }

            // don't go offscreen...
            if (Math.abs(bubbleLayoutParams.y) + (bubbleSize / 2) > szWindow.y / 2)
                bubbleLayoutParams.y = (bubbleLayoutParams.y < 0 ? -1 : 1) * ((szWindow.y / 2) - (bubbleSize / 2));

            bubbleBadge.setLayoutParams(params);

            // These changes to the shared params object take effect on the window's next
            // updateViewLayout call.
            bubbleLayoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        }
    }

    /**
     * The resting x is a quarter of the bubble past the edge: on a 1080 px wide screen with a 150
     * px bubble that is ±(540 - 37) = ±503.
     */
    private void moveToSide(final String packageName, final RelativeLayout bubbleLayout, final int x,
                            final boolean isLeft, boolean allowBounce) {

        final WindowManager.LayoutParams bubbleLayoutParams = (WindowManager.LayoutParams) bubbleLayout.getLayoutParams();

        if (allowBounce) {
            new PreciseCountdown(100, 5) {
                // length is the remaining travel from |x| to the resting position; it is also
                // handed to bounce to decide whether a bounce is worth doing.
                int length = (szWindow.x / 2) - Math.abs(x) - (bubbleSize / 4);

                @Override
                public void onTick(long l) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {

                            // Each tick moves the window a twentieth of the travel toward the
                            // edge; onFinished then snaps to the exact resting x and hands over to
                            // bounce.
                            bubbleLayoutParams.x += (isLeft ? -1 : 1) * (length / 20);

                            windowManager.updateViewLayout(bubbleLayout, bubbleLayoutParams);
                        }
                    });
                }

                @Override
                public void onFinished() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            bubbleLayoutParams.x = (isLeft ? -1 : 1) * ((szWindow.x / 2) - (bubbleSize / 4));
                            windowManager.updateViewLayout(bubbleLayout, bubbleLayoutParams);
                            bounce(packageName, bubbleLayout, length, isLeft);
                        }
                    });
                }
            }.start();
        } else {
            bubbleLayoutParams.x = (isLeft ? -1 : 1) * ((szWindow.x / 2) - (bubbleSize / 4));
            windowManager.updateViewLayout(bubbleLayout, bubbleLayoutParams);
        }
    }

    /**
     * Each bounce step is bubbleSize / 4 / 20 px, in integers: a 150 px bubble gives 37 / 20 = 1
     * px, and bubbles under 80 px give 0 px steps.
     */
    private void bounce(final String packageName, final RelativeLayout bubbleLayout, int distance, final boolean isLeft) {
        final WindowManager.LayoutParams bubbleLayoutParams = (WindowManager.LayoutParams) bubbleLayout.getLayoutParams();
        final int bubbleHiddenLength = bubbleSize / 4;

        final int length = bubbleHiddenLength / 20;

        // Travel shorter than the hidden quarter gets no bounce; the bubble just settles, through
        // cut-off margins in lock-screen mode or at the resting x otherwise.
        if (distance < bubbleHiddenLength) {
            if (showOnLockscreen) {
                cutOffBubble(packageName, false);
            } else {
                bubbleLayoutParams.x = (isLeft ? -1 : 1) * ((szWindow.x / 2) - (bubbleSize / 4));
                windowManager.updateViewLayout(bubbleLayout, bubbleLayoutParams);
            }
        } else {
            // The outward phase pushes the bubble further past the edge, by growing the cut-off
            // from a quarter in lock-screen mode or by moving the window otherwise; onFinished
            // runs the return phase that undoes it.
            new PreciseCountdown(100, 5) {
                int temp = bubbleHiddenLength;

                @Override
                public void onTick(long l) {
                    // A new drag sets bounceCanceled, and the tick then skips its step and ends
                    // the phase early.
                    if (!bounceCanceled) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {

                                if (showOnLockscreen) {
                                    cutOffBubble(packageName, temp += length);
                                } else {
                                    bubbleLayoutParams.x += (isLeft ? -1 : 1) * (length);

                                    windowManager.updateViewLayout(bubbleLayout, bubbleLayoutParams);
                                }
                            }
                        });
                    } else {
                        onFinished();
                    }
                }

                @Override
                public void onFinished() {
                    new PreciseCountdown(100, 5) {
                        // mParams refers to the same params object the outward phase moved, so the
                        // return steps exactly undo those steps.
                        WindowManager.LayoutParams mParams = (WindowManager.LayoutParams) bubbleLayout.getLayoutParams();

                        @Override
                        public void onTick(long l) {
                            if (!bounceCanceled) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    public void run() {
                                        if (showOnLockscreen) {
                                            cutOffBubble(packageName, temp -= length);
                                        } else {
                                            mParams.x -= (isLeft ? -1 : 1) * (length);
                                            windowManager.updateViewLayout(bubbleLayout, mParams);
                                        }
                                    }
                                });
                            } else {
                                onFinished();
                            }
                        }

                        @Override
                        public void onFinished() {
                        }
                    }.start();
                }
            }.start();
        }
    }

    // cuts off part of the bubble at the screen edge unless it should be completely visible
    private void cutOffBubble(String packageName, boolean all) {
        Bubble bubble = bubbleMap.get(packageName);
        if (bubble != null) {
            RelativeLayout bubbleView = (RelativeLayout) bubble.bubbleLayout.findViewById(R.id.bubbleView);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bubbleView.getLayoutParams();
            TextView badge = (TextView) bubble.bubbleLayout.findViewById(R.id.bubbleCounter);
            ViewGroup.MarginLayoutParams badgeParams = (ViewGroup.MarginLayoutParams) badge.getLayoutParams();

            // Only lock-screen mode hides part of the bubble through margins; any other call
            // resets the left and right margins and padding to zero while keeping top and bottom.
            if (!all && showOnLockscreen) {
                cutOffBubble(packageName, bubbleSize / 4);
            } else {
                // reset the view
                layoutParams.setMargins(0, layoutParams.topMargin, 0, layoutParams.bottomMargin);
                bubbleView.setPadding(0, layoutParams.topMargin, 0, layoutParams.bottomMargin);

                badgeParams.setMargins(0, badgeParams.topMargin, 0, badgeParams.bottomMargin);
                badge.setPadding(0, badgeParams.topMargin, 0, badgeParams.bottomMargin);
            }
            bubbleView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Shifts the bubble view len px toward its edge with a negative margin on the outer side and a
     * positive one on the inner side, padding the other way: a right-side bubble with len 37 gets
     * left margin 37 and right margin -37. Nothing happens unless
     * Helpers.NotificationServiceSupported() returns true.
     */
    private void cutOffBubble(String packageName, final int len) {
        Bubble bubble = bubbleMap.get(packageName);
        if (bubble != null && Helpers.NotificationServiceSupported()) {
            RelativeLayout bubbleView = (RelativeLayout) bubble.bubbleLayout.findViewById(R.id.bubbleView);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bubbleView.getLayoutParams();
            TextView badge = (TextView) bubble.bubbleLayout.findViewById(R.id.bubbleCounter);
            ViewGroup.MarginLayoutParams badgeParams = (ViewGroup.MarginLayoutParams) badge.getLayoutParams();

            if (bubble.isLeft) {
                layoutParams.setMargins(-len, layoutParams.topMargin, len, layoutParams.bottomMargin);
                bubbleView.setPadding(len, layoutParams.topMargin, -len, layoutParams.bottomMargin);

                badgeParams.setMargins(-len, badgeParams.topMargin, len, badgeParams.bottomMargin);
            } else {
                layoutParams.setMargins(len, layoutParams.topMargin, -len, layoutParams.bottomMargin);
                bubbleView.setPadding(-len, layoutParams.topMargin, len, layoutParams.bottomMargin);

                badgeParams.setMargins(len, badgeParams.topMargin, -len, badgeParams.bottomMargin);
            }

            bubbleView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Checks for the bottom bubble.
     *
     * @return The highest y location of the bubbles on the given side, or the top of the screen if that is too low
     */
    private int getBottomBubble(boolean isRight) {
        // Only attached regular bubbles are counted, split by side; y grows downward from the
        // centre, so the largest y is the lowest bubble.
        List<Integer> leftY = new ArrayList<>();
        List<Integer> rightY = new ArrayList<>();
        for (Bubble bubble : bubbleMap.values()) {
            if (!bubble.packageName.equals(Constants.TEST_BUBBLE_PACKAGE) && !bubble.packageName.equals(Constants.SINGLE_BUBBLE_PACKAGE)) {
                if (bubble.bubbleLayout.getParent() != null) {
                    int paramY = ((WindowManager.LayoutParams) bubble.bubbleLayout.getLayoutParams()).y;
                    if (bubble.isLeft) {
                        leftY.add(paramY);
                    } else {
                        rightY.add(paramY);
                    }
                }
            }
        }
        // With no bubbles on that side the stack starts at the vertical centre, y = 0.
        int max = 0;
        if ((isRight && !rightY.isEmpty()) || (!isRight && !leftY.isEmpty())) {
            List<Integer> y = !isRight ? leftY : rightY;
            max = Collections.max(y);
        }

        // don't go off the screen!
        if (max + bubbleSize > (szWindow.y / 2) - bubbleSize) // two bubbles away from bottom of screen
            max = -szWindow.y / 2;

        return max;
    }

    /**
     * Check if the bubble location collides with the close button.
     */
    private boolean checkForCloseButton(int currentX, int currentY, int bubbleWidth, int bubbleHeight) {
        // The bubble overlaps the target when both axis distances are within half the bubble's
        // size: a 150 px bubble must be within 75 px in x and in y.
        return Math.abs(closeBubbleParams.x - currentX) <= bubbleWidth / 2 && Math.abs(closeBubbleParams.y - currentY) <= bubbleHeight / 2;
    }

    // clears all bubbles from the rootview
    private void clearAllBubbles() {
        // Every bubble, the single bubble included, is detached and the map emptied, so the single
        // bubble no longer exists afterwards until createBubble makes it again.
        for (Bubble bubble : bubbleMap.values()) {
            if (Helpers.NotificationServiceSupported()) {
                if (bubble.bubbleLayout.getParent() != null) {
                    windowManager.removeView(bubble.bubbleLayout);
                }
                bubble.bubbleLayout = null;

                if (bubble.textLayout.getParent() != null) {
                    windowManager.removeView(bubble.textLayout);
                }
                bubble.textLayout = null;
            } else {
                windowManager.removeView(bubble.bubbleLayout);
                windowManager.removeView(bubble.textLayout);
                bubble.bubbleLayout = null;
                bubble.textLayout = null;
            }
        }
        bubbleMap.clear();
    }

    // clear all bubbles except the single bubble
    public void clearAllButSingleBubble() {
        // Removal goes through the iterator so entries can be dropped while the map is being
        // walked.
        Iterator<Map.Entry<String, Bubble>> ite = bubbleMap.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry<String, Bubble> pair = ite.next();
            if (!pair.getKey().equals(Constants.SINGLE_BUBBLE_PACKAGE)) {
                if (pair.getValue().bubbleLayout.getParent() != null)
                    windowManager.removeView(pair.getValue().bubbleLayout);
                if (pair.getValue().textLayout.getParent() != null)
                    windowManager.removeView(pair.getValue().textLayout);
                // The count is zeroed on the bubble object being discarded before its entry is
                // removed.
                pair.getValue().messageCount = 0;
                pair.setValue(null);
                ite.remove();
            }
        }
    }

    // hides the single bubble
    public void hideSingleBubble() {
        Bubble b = bubbleMap.get(Constants.SINGLE_BUBBLE_PACKAGE);
        if (b != null) {
            b.bubbleLayout.setVisibility(View.GONE);
            b.textLayout.setVisibility(View.GONE);
            b.bubbleLayout.findViewById(R.id.bubbleCounter).setVisibility(View.GONE);
            // The single bubble's y is restored along with hiding it, so it reappears at its last
            // saved place.
            toInitialYPosition(Constants.SINGLE_BUBBLE_PACKAGE);
        }
    }

    // set the bubble to its previous position
    public void toInitialYPosition(String packageName) {
        Bubble bubble = bubbleMap.get(packageName);
        if (bubble != null) {
            RelativeLayout imgLayout = bubble.bubbleLayout;
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) imgLayout.getLayoutParams();
            // Only the params object is changed; the window moves on its next updateViewLayout.
            // With no saved y the bubble goes to the vertical centre.
            if (bubbleLocationMap.get(packageName) != null) {
                params.y = bubbleLocationMap.get(packageName);
            } else {
                params.y = 0;
            }
        }
    }

    public void changeConfiguration(Configuration configuration) {
        updateWindowSize();
        // update the close bubble position based on screen orientation
        divideBy = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? 5 : Constants.DIVIDE_CLOSE_BUBBLE_Y_PARAM;

        for (Bubble bubble : bubbleMap.values()) {
            int[] output = new int[2];
            bubble.bubbleLayout.findViewById(R.id.bubbleImg).getLocationOnScreen(output);
            // getLocationOnScreen measures from the left screen edge, so an image starting at or
            // past that edge (x <= 0) is sent left and every other one right.
            reset(bubble.packageName, output[0] <= 0 ? -1 : 1);
            // Inside the loop, but textViewVisible makes only the first call do any work.
            hideAllTextViews();
        }
    }

    // toggle lock screen
    public void LockScreenToggle(boolean on) {
        // The new mode is stored first, so later cutOffBubble, bounce and createBubble calls
        // follow it.
        showOnLockscreen = on;
        if (closeBubble != null) {
            if (Helpers.NotificationServiceSupported()) {
                if (closeBubble.getParent() != null) {
                    windowManager.removeView(closeBubble);
                } else {
                    // If the close image is not attached, the method stops here with a toast and
                    // no bubble window is changed.
                    Toast.makeText(context, context.getResources().getString(R.string.error_removing_view), Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                windowManager.removeView(closeBubble);
            }
            // The window type is changed only while the view is detached, because WindowManager
            // does not accept a type change on a window that is already added.
            closeBubbleParams.type = on ? WindowManager.LayoutParams.TYPE_SYSTEM_ERROR : WindowManager.LayoutParams.TYPE_PHONE;
            windowManager.addView(closeBubble, closeBubbleParams);
            updateViewLayoutSafe(closeBubble, closeBubbleParams);
        }
        for (Bubble bubble : bubbleMap.values()) {
            windowManager.removeView(bubble.bubbleLayout);
            windowManager.removeView(bubble.textLayout);
            // Turning lock-screen mode on cuts a quarter of each bubble off through margins;
            // turning it off resets the margins so the bubble is drawn whole.
            cutOffBubble(bubble.packageName, !on);
            if (on) {
                ((WindowManager.LayoutParams) bubble.bubbleLayout.getLayoutParams()).type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                ((WindowManager.LayoutParams) bubble.textLayout.getLayoutParams()).type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            } else {
                ((WindowManager.LayoutParams) bubble.bubbleLayout.getLayoutParams()).type = WindowManager.LayoutParams.TYPE_PHONE;
                ((WindowManager.LayoutParams) bubble.textLayout.getLayoutParams()).type = WindowManager.LayoutParams.TYPE_PHONE;
            }
            windowManager.addView(bubble.bubbleLayout, bubble.bubbleLayout.getLayoutParams());
            windowManager.addView(bubble.textLayout, bubble.textLayout.getLayoutParams());
        }
    }

    /**
     * handled is the value returned for every event, deciding whether the view consumes it: true
     * for the header, false for the scroll view.
     */
    private View.OnTouchListener getBubbleTouchListener(final String packageName, final boolean handled) {
        return new View.OnTouchListener() {
            private float initialTouchX, initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // remember where we started
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();

                        // reset clickMs
                        clickMs = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        float distanceMoved = Helpers.getDistance(initialTouchX, event.getRawX(), initialTouchY, event.getRawY());

                        // it was a click!
                        if (distanceMoved < CLICK_DISTANCE_THRESHOLD && (System.currentTimeMillis() - clickMs) < CLICK_DURATION_THRESHOLD) {
                            // A click opens the app only when the perform-action setting is on;
                            // otherwise it does nothing.
                            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Constants.SETTING_PERFORM_ACTION_ON_CLICK, true)) {
                                Bubble bubble = bubbleMap.get(packageName);

                                // removeView finishes its work in a countdown, so the bubble
                                // looked up above is still usable for the launch below.
                                if (alwaysRemoveBubble)
                                    removeView(packageName, false);

                                if (packageName.equals(Constants.TEST_BUBBLE_PACKAGE)) {
                                    return true;
                                } else if (bubble == null) {
                                    Toast.makeText(context, context.getResources().getString(R.string.app_not_found), Toast.LENGTH_SHORT).show();
                                    return true;
                                } else {
                                    KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                                    // On a locked device the keyguard is disabled and the action
                                    // opened only if unlocking is allowed; otherwise the click
                                    // does nothing more. When unlocked, a dialog already on screen
                                    // blocks a second one.
                                    if (km.isKeyguardLocked()) {
                                        // unlock the device if allowed
                                        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Constants.SETTING_UNLOCK_DEVICE, true)) {
                                            keyguardLock.disableKeyguard();
                                            showActionDialog(Helpers.getAppName(context, bubble.packageName, ""), bubble.pendingIntent, bubble.actions);
                                        }
                                    } else {
                                        if (alertDialog == null || !alertDialog.isShowing()) {
                                            // launch the intent / open the actions dialog
                                            showActionDialog(Helpers.getAppName(context, bubble.packageName, ""), bubble.pendingIntent, bubble.actions);
                                        }
                                    }
                                    // After a launch every bubble is collapsed and returned to its
                                    // side.
                                    resetAllBubblePositions("");
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                return handled;
            }
        };
    }

    public void updateEnabledApps() {
        // The map is refilled in place because each LongPressRunnable holds a weak reference to
        // this exact instance.
        enabledAppInfoMap.clear();
        enabledAppInfoMap.putAll(AppDb.getInstance(context).getEnabledApps());
    }

    private void updateWindowSize() {
        // Before Honeycomb Display.getSize is unavailable, so width and height are read
        // separately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            windowManager.getDefaultDisplay().getSize(szWindow);
        } else {
            int w = windowManager.getDefaultDisplay().getWidth();
            int h = windowManager.getDefaultDisplay().getHeight();
            szWindow.set(w, h);
        }
    }

    /**
     * Removes the close target, drops pending long presses and removes every bubble window; the
     * singleton itself stays, and the next createBubble adds the close target again.
     */
    public void clearBubbleService() {
        if (closeBubble != null && closeBubble.getParent() != null) {
            windowManager.removeView(closeBubble);
            closeBubble = null;
        }
        handler.removeCallbacksAndMessages(null);
        clearAllBubbles();
    }

    /**
     * Displays an alertdialog with custom actions from the pending notification.
     *
     * @param appName Name of the app we are showing the dialog for.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void showActionDialog(String appName, final PendingIntent pendingIntent, final Notification.Action[] actions) {
        // The notification's own intent is sent directly when there are no actions, when the
        // notification service is unsupported, or when the always-default setting is on. A
        // cancelled intent gives a toast.
        if (!Helpers.NotificationServiceSupported() || actions == null || actions.length <= 0 || PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Constants.SETTING_ALWAYS_DEFAULT_ACTION, false)) {
            if (pendingIntent != null) {
                try {
                    pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    Toast.makeText(context, context.getResources().getString(R.string.open_pendingintent_failed), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // create the dialog with a custom layout
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = layoutInflater.inflate(R.layout.actions_dialog, null);
            builder.setView(layout);

            // popup title
            TextView title = new TextView(context);
            title.setText(appName + " " + context.getResources().getString(R.string.quick_actions));
            title.setPadding(15, 15, 15, 15);
            title.setGravity(Gravity.CENTER);
            title.setTextColor(Color.BLACK);
            title.setBackgroundColor(Color.WHITE);
            title.setTextSize(25);
            builder.setCustomTitle(title);

            // list of actions
            ListView listView = (ListView) layout.findViewById(R.id.actions_listview);
            final List<Notification.Action> actionList = new ArrayList<>(Arrays.asList(actions));

            // include the default action if present
            if (pendingIntent != null)
                actionList.add(0, new Notification.Action(-1, context.getResources().getString(R.string.default_action), pendingIntent));

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @TargetApi(Build.VERSION_CODES.KITKAT)
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        actionList.get(i).actionIntent.send();
                        // alertDialog is assigned below before the dialog is shown, so by the time
                        // an item is clicked it refers to this dialog.
                        alertDialog.dismiss();
                    } catch (PendingIntent.CanceledException e) {
                        Toast.makeText(context, context.getResources().getString(R.string.open_pendingintent_failed), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // set the adapter to the listview of actions
            listView.setAdapter(new ActionAdapter(context, layoutInflater, actionList));

            // finally show the dialog to the user
            alertDialog = builder.create();

            alertDialog.setCanceledOnTouchOutside(true);
            if (alertDialog.getWindow() != null)
                alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

            alertDialog.show();
        }
    }

    private void updateViewLayoutSafe(View v, ViewGroup.LayoutParams params) {
        // Detached views are skipped, because updateViewLayout throws for a view not attached to
        // the window manager.
        if (v.getParent() != null) {
            windowManager.updateViewLayout(v, params);
        }
    }

    /**
     * Later calls return the same instance and ignore the context they pass.
     */
    public static BubbleCreator getInstance(Context context) {
        if (instance == null) {
            synchronized (BubbleCreator.class) {
                if (instance == null) {
                    instance = new BubbleCreator(context);
                }
            }
        }
        return instance;
    }

    /**
     * Holds only weak references to the map and the package key, not to the outer instance, and
     * uses App.getAppContext() when it runs.
     */
    private static class LongPressRunnable implements Runnable {
        private WeakReference<HashMap<String, AppInfo>> enabledAppsReference;
        private WeakReference<String> packageNameReference;

        LongPressRunnable(HashMap<String, AppInfo> enabledAppInfoMap, String packageName) {
            enabledAppsReference = new WeakReference<>(enabledAppInfoMap);
            packageNameReference = new WeakReference<>(packageName);
        }

        @Override
        public void run() {
            // toggle whether the app of this bubble is excluded
            if (packageNameReference.get() != null && PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).getBoolean(Constants.SETTING_LONG_PRESS_EXCLUDE, true) && !packageNameReference.get().equals(Constants.TEST_BUBBLE_PACKAGE)) {
                Context context = App.getAppContext();
                String realPackageName = packageNameReference.get();
                // A package already in the enabled map is deleted from the database, otherwise it
                // is inserted, so each long press flips it between excluded and included.
                AppInfo appInfo = enabledAppsReference.get().get(realPackageName);
                if (appInfo != null) {
                    AppDb.getInstance(context).deleteEnabledApp(appInfo);
                    Toast.makeText(context, appInfo.AppName + " " + context.getResources().getString(R.string.excluded_from_logging), Toast.LENGTH_SHORT).show();
                } else {
                    String appName = Helpers.getAppName(context, realPackageName, "");
                    AppInfo newAppInfo = new AppInfo();
                    newAppInfo.AppName = appName;
                    newAppInfo.DisplayAppPackage = realPackageName;
                    AppDb.getInstance(context).insertEnabledApp(newAppInfo);
                    Toast.makeText(context, appName + " " + context.getResources().getString(R.string.included_in_logging), Toast.LENGTH_SHORT).show();
                }
                // Listeners are notified after either change, so the enabled list can be reloaded,
                // for example through updateEnabledApps.
                AppDb.getInstance(context).updateEnabledAppListeners();
            }
        }
    }
}
