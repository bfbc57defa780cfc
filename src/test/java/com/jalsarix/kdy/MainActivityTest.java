/*
 * Robolectric tests that drive MainActivity through its lifecycle and then check the WebView
 * setup, the progress bar, the full-screen video swap, back-key handling, the exit dialog, the
 * banner shown by the offer switch, and the analytics calls. The feedback and analytics stubs only
 * log, so those calls are checked through ShadowLog. Banner tests must wait for the activity's
 * AsyncTask and then drain the main looper before looking at the layout.
 */
package com.jalsarix.kdy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.valneno.sdkoffer.AdView;

import java.security.Permission;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() runs create, start, postCreate, resume and makes the activity visible, so everything
     * done at startup has already happened.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private boolean logged(String tag, String msg) {
        // A call counts as made when any log line under the tag starts with the given text. Later
        // words such as arguments are ignored.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.startsWith(msg));
    }

    private LinearLayout adLayoutAfterTask(MainActivity activity) throws Exception {
        // ADTask runs on AsyncTask's serial executor: a task queued after it ends after it
        FutureTask<Void> after = new FutureTask<>(() -> null);
        // Because the serial executor runs one task at a time in order, this empty task can only
        // run after the task queued earlier has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get();
        // onPostExecute is posted to the main thread, so the looper must be drained before the
        // banner appears.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.adLayout);
    }

    @Test
    public void startLoadsHomePageWithJavaScript() {
        MainActivity activity = start();
        WebView webview = activity.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(webview);
        assertEquals("http://tv.baidu.com/m", shadow.getLastLoadedUrl());
        assertTrue(webview.getSettings().getJavaScriptEnabled());
        // A false return means the WebView itself opens links on the same site, instead of handing
        // them to the app.
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(webview, "http://tv.baidu.com/x"));
        // This is the same preference key that switchOnShowsBanner writes.
        assertEquals("kdy_offer_switcher", activity.offer_switcher_key);
        assertTrue(logged("UMFeedbackService", "enableNewReplyNotification"));
        assertTrue(logged("MobclickAgent", "onError"));
        assertTrue(logged("MobclickAgent", "update"));
        assertTrue(logged("MobclickAgent", "updateOnlineConfig"));
    }

    @Test
    public void loadingBarShowsUntilFullyLoaded() {
        MainActivity activity = start();
        WebView webview = activity.findViewById(R.id.webview);
        WebChromeClient client = shadowOf(webview).getWebChromeClient();
        // Any value below 100 keeps the bar visible. Only 100 hides it, as the next step shows.
        client.onProgressChanged(webview, 40);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
        client.onProgressChanged(webview, 100);
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void fullScreenVideoTakesWebViewPlaceInLandscape() {
        MainActivity activity = start();
        WebView webview = activity.findViewById(R.id.webview);
        ViewGroup parent = (ViewGroup) webview.getParent();
        WebChromeClient client = shadowOf(webview).getWebChromeClient();
        View video = new View(activity);
        boolean[] hidden = new boolean[1];
        // The callback records in hidden[0] whether the activity asked the video to close.
        client.onShowCustomView(video, () -> hidden[0] = true);
        assertSame(parent, video.getParent());
        assertNull(webview.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // Showing a second custom view while one is already up must make the activity call the
        // first view's callback.
        client.onShowCustomView(new View(activity), () -> { });
        assertTrue(hidden[0]);

        // Hiding puts the WebView back into its original parent and returns the screen to
        // portrait.
        client.onHideCustomView();
        assertSame(parent, webview.getParent());
        assertNull(video.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void backKeyGoesBackInHistoryAndOtherKeysGoToActivity() {
        MainActivity activity = start();
        WebView webview = activity.findViewById(R.id.webview);
        // The shadow's history defaults to empty, so it must be set here for the back key to go
        // back.
        shadowOf(webview).setCanGoBack(true);
        // With history, the key is consumed (true) and goBack runs exactly once.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webview).getGoBackInvocations());
        // Any other key is passed on (false) and opens no dialog.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * No history is set, so back returns false while still opening the exit confirmation. The
     * dialog is returned so its buttons can be tested.
     */
    private AlertDialog backWithoutHistory(MainActivity activity) {
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("退出", shadowOf(dialog).getTitle().toString());
        assertEquals("确定要退出？", shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void confirmingExitFreesWebViewAndEndsProcess() {
        MainActivity activity = start();
        AlertDialog dialog = backWithoutHistory(activity);
        SecurityManager previous = System.getSecurityManager();
        // This turns System.exit into an exception so the test JVM survives. The empty
        // checkPermission lets every other check pass, including restoring the previous manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // The status is put into the message so the catch can check for exit code 0.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Reaching this line means the click never called System.exit.
            fail("System.exit was not called");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restoring in finally keeps the exit trap away from later tests, whether or not the
            // test passes.
            System.setSecurityManager(previous);
        }
        // This can only pass if the process kill is requested before System.exit, because the
        // trapped exit throws out of the click handler.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void cancellingExitKeepsAppRunning() {
        MainActivity activity = start();
        AlertDialog dialog = backWithoutHistory(activity);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // The negative button only closes the dialog: no kill and no finish.
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void switchOnShowsBanner() throws Exception {
        // This writes the default preferences that the MobclickAgent stub's getConfigParams reads,
        // so "on" here is the online switch value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("kdy_offer_switcher", "on").commit();
        LinearLayout adLayout = adLayoutAfterTask(start());
        // Exactly one child is expected, which means the banner was added once.
        assertEquals(1, adLayout.getChildCount());
        assertTrue(adLayout.getChildAt(0) instanceof AdView);
    }

    @Test
    public void switchAbsentShowsNoBanner() throws Exception {
        // With no stored value the stub returns an empty string, and no banner is added.
        assertEquals(0, adLayoutAfterTask(start()).getChildCount());
    }

    @Test
    public void sessionsReachAnalytics() {
        // Pausing after setup means both resume and pause must have been reported.
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        assertTrue(logged("MobclickAgent", "onResume"));
        assertTrue(logged("MobclickAgent", "onPause"));
    }

    @Test
    public void checkProgrameTellsInstalledPackages() {
        MainActivity activity = start();
        // Robolectric's package manager lists the app's own package as installed, while any other
        // name reads as absent.
        assertTrue(activity.checkPrograme("com.jalsarix.kdy"));
        assertFalse(activity.checkPrograme("com.example.absent"));
    }
}
