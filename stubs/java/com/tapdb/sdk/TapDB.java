// Stand-in for the TapDB analytics SDK (not served as a jar): keeps what onStart was given.
package com.tapdb.sdk;

import android.content.Context;

public class TapDB {
    public static String appId;
    public static String channel;
    public static String gameVersion;

    public static void onStart(Context context, String appId, String channel, String gameVersion) {
        TapDB.appId = appId;
        TapDB.channel = channel;
        TapDB.gameVersion = gameVersion;
    }
}
