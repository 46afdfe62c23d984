package com.branorix.bubblefication;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application context for the singletons, services and adapters.
 */
public class App extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getAppContext() {
        return context;
    }
}
