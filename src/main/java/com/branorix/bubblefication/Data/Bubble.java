package com.branorix.bubblefication.Data;

import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.Point;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.List;

/**
 * Groups public fields for one bubble with no logic of its own: its layouts, pending intent,
 * notification key and actions, a message count, package name, a list of points and a long-press
 * runnable.
 */
public class Bubble {
    public RelativeLayout bubbleLayout;
    public PendingIntent pendingIntent;
    public List<Point> lastLocations;
    public boolean isLeft;
    public boolean cancelAnimation;
    public int messageCount;
    public String packageName;
    public Runnable bubbleLongPressed;
    public LinearLayout textLayout;
    public String notificationKey;
    public Notification.Action[] actions;
}
