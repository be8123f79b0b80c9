package com.quabevik.libmarsview;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's state: the app's channel and the signed-in user the H5 pages ask for (see ChromeClient). The user is
 * kept in memory and, once init has run, in the SDK's own preferences, so it outlives the process.
 */
public class MarsSdk {

    private static final String PREFS = "mars_sdk";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_PHONE = "phoneNumber";
    private static final String KEY_SIGN = "sign";

    private static Context context;
    private static String channel;
    private static String userId;
    private static String phone;
    private static String sign;

    public static synchronized void init(Application application, String channel) {
        context = application.getApplicationContext();
        MarsSdk.channel = channel;
        SharedPreferences prefs = prefs();
        userId = prefs.getString(KEY_USER_ID, null);
        phone = prefs.getString(KEY_PHONE, null);
        sign = prefs.getString(KEY_SIGN, null);
    }

    public static synchronized void setUserInfo(String userId, String phone, String sign) {
        MarsSdk.userId = userId;
        MarsSdk.phone = phone;
        MarsSdk.sign = sign;
        if (context != null) {
            prefs().edit().putString(KEY_USER_ID, userId).putString(KEY_PHONE, phone).putString(KEY_SIGN, sign).apply();
        }
    }

    public static synchronized void reset() {
        userId = null;
        phone = null;
        sign = null;
        if (context != null) {
            prefs().edit().clear().apply();
        }
    }

    /**
     * {channel, userId, phoneNumber, sign}; keys without a value are left out, so {channel} when no user is set.
     */
    public static synchronized JSONObject getUserInfo() {
        JSONObject info = new JSONObject();
        try {
            info.put("channel", channel);
            info.put(KEY_USER_ID, userId);
            info.put(KEY_PHONE, phone);
            info.put(KEY_SIGN, sign);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
