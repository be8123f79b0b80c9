// Stand-in for Baidu's map SDK entry point com.baidu.mapapi.SDKInitializer: the location stand-in needs no map
// engine, so initializing only keeps the application context.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    private static Context context;

    public static void initialize(Context context) {
        SDKInitializer.context = context.getApplicationContext();
    }
}
