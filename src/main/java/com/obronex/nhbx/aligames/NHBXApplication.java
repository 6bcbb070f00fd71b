package com.obronex.nhbx.aligames;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application: keeps the app context and starts the behaviour reports.
 */
public class NHBXApplication extends Application {
    private static Context appContext;

    public static Context getContext () {
        return appContext;
    }

    @Override
    public void onCreate () {
        super.onCreate();
        appContext = getApplicationContext();
        UserBehaviourTools.getInstance().setContext();
    }

    // Ends the app's process.
    public static void appExit () {
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
