package com.branorix.bubblefication.Other;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.branorix.bubblefication.App;
import com.branorix.bubblefication.BubbleCreator;

/**
 * Turns the keyguard back on when the screen goes off, after a bubble tap disabled it.
 */
public class KeyGuardReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            BubbleCreator.getInstance(App.getAppContext()).keyguardLock.reenableKeyguard();
        }
    }
}
