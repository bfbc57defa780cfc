/*
 * Wraps one private SharedPreferences file chosen by name, with string and int getters and
 * setters. Each put uses commit, so the value is written before the call returns. A missing string
 * reads as null and a missing int as 0.
 */
package com.valneno.sdkoffer;

import android.content.Context;
import android.content.SharedPreferences;

// 以名字区分的本地缓存
public class SA {
    private SharedPreferences sp;

    public SA(Context context, String name) {
        sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getValue(String key) {
        return sp.getString(key, null);
    }

    public void putValue(String key, String value) {
        sp.edit().putString(key, value).commit();
    }

    public int getInt(String key) {
        return sp.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        sp.edit().putInt(key, value).commit();
    }
}
