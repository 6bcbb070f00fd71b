/*
 * Starts TapDB reporting under a fixed app id and the "uc" channel, tagged with the build's
 * version name.
 */
package com.obronex.nhbx.aligames;

import android.content.Context;

import com.tapdb.sdk.TapDB;

/**
 * Starts TapDB analytics for this channel.
 */
public class TapDbUtil {
    private static final String APP_ID = "nhbx";
    private static final String CHANNEL = "uc";

    public static void init (Context context) {
        TapDB.onStart(context, APP_ID, CHANNEL, BuildConfig.VERSION_NAME);
    }
}
