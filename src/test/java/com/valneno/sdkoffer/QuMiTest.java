package com.valneno.sdkoffer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalsarix.kdy.MainActivity;
import com.jalsarix.kdy.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

// 广告服务器的替身 stubs/qumi 由JDK的HttpServer在本机提供
@RunWith(RobolectricTestRunner.class)
public class QuMiTest {
    private static HttpServer server;

    @BeforeClass
    public static void serveStubs() throws Exception {
        // A backlog of 0 lets the system choose its default queue length.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/", exchange -> {
            // The request path is resolved under stubs/qumi from the working directory, so
            // "/pop.json" reads stubs/qumi/pop.json.
            Path file = Paths.get("stubs/qumi", exchange.getRequestURI().getPath());
            byte[] body = Files.exists(file) ? Files.readAllBytes(file) : new byte[0];
            // A missing or empty file gives a 404, and a length of -1 means the response has no
            // body.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private static File picture(String name) {
        Application app = RuntimeEnvironment.getApplication();
        // This checks that downimg will choose the files directory, so the path built here matches
        // where the picture is written.
        assertNotEquals(Environment.MEDIA_MOUNTED, Environment.getExternalStorageState());
        return new File(app.getFilesDir(), "qumi/" + name);
    }

    private static void await(String... names) throws Exception {
        for (String name : names) {
            // Polls at most 250 times every 20 ms, which is about five seconds per picture.
            for (int i = 0; i < 250 && !picture(name).exists(); i++) {
                Thread.sleep(20);
            }
            assertTrue(name + " downloaded", picture(name).exists());
        }
    }

    private static ImageView showExitAd(Activity activity) {
        new QumiExitAd(activity).showAd(activity, null);
        // Drains the main looper so the dialog that showAd posts is actually shown.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(1789535535);
    }

    private static Bitmap bitmap(ImageView image) {
        // This returns null when there is no drawable or it is not a bitmap, which is how a
        // missing picture is detected.
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    @Test
    public void popWindowShowsAndClosesOnTap() {
        // Starting MainActivity runs initPopAd, which shows the QuMiDialog checked below.
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof QuMiDialog);
        assertTrue(dialog.isShowing());
        ViewGroup content = dialog.findViewById(android.R.id.content);
        // Tapping the first child of the dialog's content closes it.
        content.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void popListIsKeptAndFirstPictureDownloaded() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity connects with these exact placeholder credentials, in this parameter order.
        assertEquals("app_id=YOUR_QUMI_APP_ID&app_secret=YOUR_QUMI_APP_SECRET", QuMiConnect.displayAdURLParams);
        // Only the first list entry is downloaded at startup.
        await("red.png");
        JSONArray list = new JSONArray(new SA(activity, "qupoptuarray").getValue("previousarr"));
        assertEquals(3, list.length());
        assertEquals("http://127.0.0.1:8000/blue.png", list.getJSONObject(1).getString("picture_url"));
        // Identical bytes show that the ".part" file was renamed only after the whole body was
        // written.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/qumi/red.png")), Files.readAllBytes(picture("red.png").toPath()));
    }

    @Test
    public void exitAdShowsPicturesInTurnAndDownloadsAhead() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await("red.png");
        // The first exit ad shows the picture already on disk, and the served red.png is 60 pixels
        // wide. Showing it also starts downloads of the later pictures, which are awaited next.
        assertEquals(60, bitmap(showExitAd(activity)).getWidth());
        await("blue.png", "yellow.png");
        // The second showing moves on to the next picture in turn, which is 50 pixels wide.
        assertEquals(50, bitmap(showExitAd(activity)).getWidth());
        // The "previous" counter in the "qupoptu" file counts showings, so it reads 2 after two
        // showings.
        assertEquals(2, new SA(activity, "qupoptu").getInt("previous"));
    }

    @Test
    public void exitAdWithoutListShowsIcon() {
        // A plain Activity never connects, so no list is cached and the ad falls back to the icon.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(R.drawable.icon, shadowOf(showExitAd(activity).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void exitAdDownloadsPictureNotYetThere() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This seeds the cached list directly, without its first picture on disk.
        new SA(activity, "qupoptuarray").putValue("previousarr", new String(Files.readAllBytes(Paths.get("stubs/qumi/pop.json")), "UTF-8"));
        // The flag is set to true first so the test can see showAd clear it.
        QuMiConnect.popReady = true;
        // The picture is not there yet, so no bitmap can be shown.
        assertNull(bitmap(showExitAd(activity)));
        assertFalse(QuMiConnect.popReady);
        await("red.png");
        // The download that showAd started sets the flag back to true once the picture has
        // arrived.
        assertTrue(QuMiConnect.popReady);
    }

    @Test
    public void pictureTurnsWrapAroundTheList() throws Exception {
        JSONArray three = new JSONArray("[{},{},{}]");
        // 4 % 3 = 1. The context is never used, so null is allowed here.
        assertEquals(1, Qmmt.getptoshownum(null, three, 4));
        assertEquals(-1, Qmmt.getptoshownum(null, new JSONArray(), 0));
    }
}
