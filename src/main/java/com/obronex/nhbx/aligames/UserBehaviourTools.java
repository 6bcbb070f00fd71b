/*
 * Stores a device id in SharedPreferences and reports launch and login steps to a remote endpoint
 * through Volley. A lazily created shared instance holds the context, request queue, device id and
 * new-device flag. setContext must run first, since it sets the context and queue that every other
 * instance method uses, and it then loads or creates the device id. uploadBehaviour builds a query
 * string from that state and posts it, only logging the reply.
 */
package com.obronex.nhbx.aligames;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

public class UserBehaviourTools {
    private final String platform;
    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static UserBehaviourTools selfInstance;
    private Context appContext;
    private RequestQueue queue;
    /**
     * Set to 1 when checkDeviceExist has to create the device id and 0 when one was already
     * stored; sent as is_new.
     */
    private int isNew;
    private String mid;
    private String device;

    public UserBehaviourTools () {
        platform = "uc";
        mid = "";
        device = "";
    }

    public static UserBehaviourTools getInstance () {
        if (selfInstance == null) selfInstance = new UserBehaviourTools();
        return selfInstance;
    }

    /**
     * Must be called before any other instance method, because until then the context and queue
     * are null and those methods would fail on them.
     */
    public void setContext () {
        appContext = NHBXApplication.getContext();
        queue = Volley.newRequestQueue(appContext);
        checkDeviceExist();
    }

    private void generateUUID() {
        device = Settings.System.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // Reuses the stored device id if present; otherwise stores a new one and marks the device as new.
    public void checkDeviceExist () {
        String defaultId = "";
        String deviceKey = "device";
        String deviceFile = "deviceInfo";
        // A missing key returns the default, so a result equal to defaultId means no id has been
        // saved yet.
        String saveReturn = getSaveInfo(deviceFile, deviceKey);
        if (saveReturn.equals(defaultId)) {
            generateUUID();
            saveInfo(deviceFile, deviceKey, device);
            isNew = 1;
        } else {
            device = saveReturn;
            isNew = 0;
        }
    }

    public void saveInfo (String fileName, String key, String value)
    {
        SharedPreferences sp = appContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the id is already persisted when checkDeviceExist goes
        // on to set isNew.
        editor.commit();
    }

    public String getSaveInfo (String fileName, String key)
    {
        String defaultId = "";
        SharedPreferences sp = appContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return sp.getString(key, defaultId);
    }

    /**
     * Step codes passed as the step argument of uploadBehaviour.
     */
    public final static String LaunchNone = "-1";
    public final static String LaunchApp = "110";
    public final static String Launchyhxy = "120";
    public final static String LaunchQg = "130";
    public final static String LaunchRg = "140";

    public final static String LaunchSDKCheckUp = "220";
    public final static String LaunchSDKInit = "210";
    public final static String LaunchSDKLogin = "230";

    public final static String LaunchRegister = "310";
    public final static String LaunchEnter = "320";
    public final static String LaunchShiming = "330";

    public final static String LaunchCreateRole = "340";
    public final static String LaunchInitRole = "345";

    public void uploadBehaviour (String step, int isSuccess, String extend) {
        // Values are joined without URL encoding; for example step LaunchApp, status 1 and extend
        // "x" on a device with a stored id give
        // ...&step=110&status=1&uid=''&mid=&extend=x&is_new=0.
        String params = "plateform=" + platform + "&uuid=" + device + "&step="
                + step + "&status=" + isSuccess + "&uid=''&mid=" + mid + "&extend=" + extend +
                "&is_new=" + isNew;
        String url = "https://report.example/index.php/Report/regTrace?" + params;

        StringFormRequest postRequest = new StringFormRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        Log.d("WSNBB", "up res"+response);
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            // The ret value is parsed but not kept, and a reply that is not JSON
                            // ends in the catch below.
                            if (!jsonResponse.isNull("ret")) {
                                Integer.parseInt(jsonResponse.getString("ret"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("WSNBB", "up error");
                    }
                });
        // Keeps the reply out of Volley's cache.
        postRequest.setShouldCache(false);
        queue.add(postRequest);
    }
}
