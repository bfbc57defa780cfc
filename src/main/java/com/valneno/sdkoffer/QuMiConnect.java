/*
 * Holds the ad session's shared static state. ConnectQuMi stores the credentials as a query string
 * and creates the instance. initPopAd then shows the pop dialog and, on a new thread, fetches the
 * picture list from the configured server, caches it in SharedPreferences and downloads its first
 * picture. That download raises popReady. canceldialog dismisses whichever dialog initPopAd showed
 * last.
 */
package com.valneno.sdkoffer;

import android.content.Context;
import android.util.Log;

import com.jalsarix.kdy.R;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;

public class QuMiConnect {
    /**
     * The format is "app_id=A&app_secret=B", which initPopAd appends after "pop.json?".
     */
    public static String displayAdURLParams;
    /**
     * This becomes true once Qmmt.downimg has saved a picture. The tests also set and read it
     * directly.
     */
    public static boolean popReady = false;
    /**
     * This stays null until ConnectQuMi runs.
     */
    private static QuMiConnect instance;
    /**
     * Only the latest dialog is kept, so a second initPopAd replaces the first one here.
     */
    private static QuMiDialog popDialog;

    // 启动广告
    public static void ConnectQuMi(Context context, String appId, String appSecret) {
        displayAdURLParams = "app_id=" + appId + "&app_secret=" + appSecret;
        instance = new QuMiConnect();
    }

    /**
     * The context is ignored. This returns null if ConnectQuMi has not run yet.
     */
    public static QuMiConnect getQumiConnectInstance(Context context) {
        return instance;
    }

    // 初始化弹窗: 显示弹窗, 并在后台取弹窗图片列表, 下载第一张
    public void initPopAd(final Context context) {
        // This shows a dialog, so it must be called on the UI thread. The network work below moves
        // off that thread.
        popDialog = new QuMiDialog(context);
        popDialog.show();
        // If ConnectQuMi has not set the params, string concatenation puts "null" into the URL.
        final String url = context.getString(R.string.qumi_server) + "pop.json?" + displayAdURLParams;
        new Thread() {
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    // The response must be a top-level JSON array in UTF-8, or the parse throws
                    // and is logged below.
                    JSONArray arr = new JSONArray(new String(in.readAllBytes(), "UTF-8"));
                    // The list is saved before the download, so it stays cached even if the
                    // picture fails to arrive.
                    new SA(context, "qupoptuarray").putValue("previousarr", arr.toString());
                    // Only entry 0 is fetched here. An empty list makes getJSONObject(0) throw,
                    // and the catch below only logs it.
                    Qmmt.downimg(context, arr.getJSONObject(0).getString("picture_url"));
                } catch (Exception e) {
                    Log.e("QuMiConnect", "initPopAd " + url, e);
                }
            }
        }.start();
    }

    public static void canceldialog() {
        // The null check lets this run safely before initPopAd has ever created a dialog.
        if (popDialog != null) {
            popDialog.cancel();
        }
    }
}
