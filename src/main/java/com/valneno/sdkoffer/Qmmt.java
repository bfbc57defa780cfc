/*
 * Helpers for the pop and exit pictures. One maps a turn count onto a list position by wrapping
 * around. The other fetches one picture by URL into a qumi folder, on external storage when it is
 * mounted and in the app's files directory otherwise, and then raises QuMiConnect.popReady. The
 * file is only created under its final name once the whole download has succeeded.
 */
package com.valneno.sdkoffer;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;

public class Qmmt {
    // 第n次要显示的图片在列表中的位置, 列表为空时为-1
    public static int getptoshownum(Context context, JSONArray arr, int n) {
        // An empty list returns early so that the modulo below never divides by zero.
        if (arr.length() == 0) {
            return -1;
        }
        // For example, n = 4 with three entries gives 4 % 3 = 1. n must be non-negative to get a
        // valid position, because Java's % keeps the sign of n.
        return n % arr.length();
    }

    // 下载图片到QumiExitAd读取的本地文件
    public static void downimg(Context context, String image_url) {
        try {
            URL url = new URL(image_url);
            String[] urlArr = url.toString().split("/");
            String dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                    ? Environment.getExternalStorageDirectory().getAbsolutePath()
                    : context.getFilesDir().getPath();
            File file = new File(dir + "/qumi/" + urlArr[urlArr.length - 1]);
            // This creates the qumi folder when it is missing. It ignores the result, so an
            // existing folder is fine.
            file.getParentFile().mkdirs();
            // The download goes to a ".part" file first, so anything checking for the final name
            // never sees a half-written picture.
            File part = new File(file.getPath() + ".part");
            try (InputStream in = url.openStream();
                    FileOutputStream out = new FileOutputStream(part)) {
                in.transferTo(out);
            }
            // The rename runs only after try-with-resources has closed both streams, so the data
            // is complete by then.
            part.renameTo(file);
            // This is reached only after a successful download. Any exception above skips it and
            // leaves the flag unchanged.
            QuMiConnect.popReady = true;
        } catch (Exception e) {
            Log.e("Qmmt", "downimg " + image_url, e);
        }
    }
}
