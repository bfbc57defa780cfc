// Stand-in for the outside analytics service's MobclickAgent: no registry serves it. Each call only logs;
// getConfigParams answers from the online-config cache, the app's SharedPreferences.
package com.mobclick.android;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void onError(Context context) {
        Log.i(TAG, "onError");
    }

    public static void update(Context context) {
        Log.i(TAG, "update");
    }

    public static void updateOnlineConfig(Context context) {
        Log.i(TAG, "updateOnlineConfig");
    }

    public static String getConfigParams(Context context, String key) {
        Log.i(TAG, "getConfigParams " + key);
        // Only values written to the default preferences ever appear here. In this stub
        // updateOnlineConfig fetches nothing, unlike the real agent, which loads online parameters
        // into that cache.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    public static void onResume(Context context) {
        Log.i(TAG, "onResume");
    }

    public static void onPause(Context context) {
        Log.i(TAG, "onPause");
    }
}
