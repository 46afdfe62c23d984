package com.branorix.bubblefication.Other;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.branorix.bubblefication.Constants;
import com.branorix.bubblefication.Services.BubbleService;

/**
 * Starts the bubbles after the phone boots, when start-on-boot is on.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Constants.SETTING_START_ON_BOOT, true))
            context.startService(new Intent(context, BubbleService.class));
    }
}
