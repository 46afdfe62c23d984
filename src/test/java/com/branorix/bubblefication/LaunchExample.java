/*
 * Builds MainActivity with overlay drawing allowed, prints the header of each log row shown, and
 * prints whether the activity asked for a service from which BubbleService can be created.
 */
package com.branorix.bubblefication;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.branorix.bubblefication.Data.NotificationLog;
import com.branorix.bubblefication.Services.BubbleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher would, on Robolectric's phone: mvn -q test -Dtest=LaunchExample
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

    @Test
    public void launch() {
        // the user has allowed drawing over other apps
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted to the main looper during launch so the list adapter is filled before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.log_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            System.out.println("log row: " + ((NotificationLog) list.getAdapter().getItem(i)).Header);

        Intent started = shadowOf(activity).getNextStartedService();
        // False when no service was started; the && keeps buildService from getting a null intent.
        boolean runs = started != null && Robolectric.buildService(BubbleService.class, started).create().get() != null;
        System.out.println("BubbleService runs: " + runs);
    }
}
