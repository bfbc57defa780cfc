/*
 * Hosts a WebView that loads a fixed mobile page. A progress bar stays visible until each page
 * reaches 100 percent. For full-screen video, a custom-view path swaps the WebView out and forces
 * landscape. onCreate starts the MobclickAgent and feedback services, reads the name of an online
 * parameter from manifest meta-data, starts the QuMiConnect ad service and then builds the page.
 * ADTask then fetches that parameter off the UI thread, and only when it equals "on" does ShowAd
 * insert a banner. The back key walks WebView history and, once history is exhausted, asks before
 * quitting; onDestroy ends the whole process.
 */
package com.jalsarix.kdy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.feedback.NotificationType;
import com.feedback.UMFeedbackService;
import com.mobclick.android.MobclickAgent;
import com.valneno.sdkoffer.AdView;
import com.valneno.sdkoffer.QuMiConnect;

import java.util.List;

public class MainActivity extends Activity {
    private WebView webview;
    private ProgressBar loading;
    
    /**
     * Starts as the literal meta-data key name. onCreate replaces it with the value stored under
     * that key, which ADTask then uses as the online parameter name. It becomes null when the
     * meta-data lookup fails.
     */
    protected String offer_switcher_key = "offer_switcher"; 
    /**
     * ADTask overwrites this from its background thread with the fetched value, so the default
     * "off" only holds until that fetch returns.
     */
    protected String offer_switcher= "off";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is inflated only after the services start, so the findViewById calls must
        // stay below setContentView.
        super.onCreate(savedInstanceState);
        
        //用户启用反馈功能,可发送用户反馈给开发者
        UMFeedbackService.enableNewReplyNotification(this, NotificationType.AlertDialog);

        //bug统计
        MobclickAgent.onError(this);
        //检测版本更新
        MobclickAgent.update(this);
        //更新在线参数
        MobclickAgent.updateOnlineConfig(this);   
        
        //从meta-data读取广告开关的参数名
        offer_switcher_key = GetMetaData(offer_switcher_key);

        // 启动广告
        QuMiConnect.ConnectQuMi(this, "YOUR_QUMI_APP_ID", "YOUR_QUMI_APP_SECRET");
        //初始化弹窗
        QuMiConnect.getQumiConnectInstance(this).initPopAd(this);
        
        // loading and webview must be assigned before the chrome client is installed, because its
        // callbacks read both fields.
        setContentView(R.layout.main);
        
        //加载本地布局
        loading = findViewById(R.id.loading);
        webview = findViewById(R.id.webview);
        // 覆盖Chrome具备Video的功能
        webview.setWebChromeClient(new WebChromeClient() {

            // The view shown in place of the WebView during full-screen playback, or null when
            // none is shown.
            private View myView = null;
            // Callback for the active custom view; non-null means a custom view is currently
            // showing.
            private CustomViewCallback myCallback = null;

            public void onProgressChanged(WebView view, int progress) {
                // Progress runs from 0 to 100 and the bar is hidden only at exactly 100, so any
                // new navigation or reload makes it visible again.
                if (progress == 100) {
                    loading.setVisibility(View.GONE);
                } else {
                    loading.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {

                // A show request while one is already active is turned away: the existing callback
                // is told its view was hidden and is cleared, and the new view is not attached.
                if (myCallback != null) {
                    myCallback.onCustomViewHidden();
                    myCallback = null;
                    return;
                }

                // The supplied view takes the WebView's place in the same parent, so the video
                // replaces the page in the layout rather than being overlaid on it.
                ViewGroup parent = (ViewGroup) webview.getParent();
                parent.removeView(webview);
                parent.addView(view);
                myView = view;
                myCallback = callback;
                // Landscape is requested only when it is not already the requested orientation.
                if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);// 强制为横屏
                }
            }

            @Override
            public void onHideCustomView() {
                // The swap is reversed only if a custom view was shown: the callback is notified,
                // the custom view is detached and the WebView goes back into the same parent.
                if (myView != null) {

                    if (myCallback != null) {
                        myCallback.onCustomViewHidden();
                        myCallback = null;
                    }

                    ViewGroup parent = (ViewGroup) myView.getParent();
                    parent.removeView(myView);
                    parent.addView(webview);
                    myView = null;
                }

                // Portrait is requested on every hide call, even when no custom view was showing.
                if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 强制为竖屏
                }

            }
        });
        
        // Disk and memory caches are cleared on every start, so each launch fetches the page
        // fresh.
        webview.clearCache(true);
        WebSettings webSettings = webview.getSettings();
        // JavaScript and plugins are both enabled; the chrome client above handles the full-screen
        // custom views that plugin video playback requests.
        webSettings.setPluginsEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webview.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 点击链接时在当前WebView中打开,而不是开启新窗口
                return false;
            }
        });
        //加载主页url
        webview.loadUrl("http://tv.baidu.com/m");
        
        //开启广告请求的异步线程
        new ADTask().execute();
    }
    
    // 读取manifest中的meta-data
    protected String GetMetaData(String key) {
        // Returns the meta-data string for the key. It returns null when the package lookup fails,
        // when the application has no meta-data bundle (the NullPointerException branch), or when
        // the key is absent or does not hold a string.
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(
                    getApplicationContext().getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            return bundle.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            System.out.println("Failed to load meta-data, NameNotFound: "
                    + e.getMessage());
        } catch (NullPointerException e) {
            System.out.println("Failed to load meta-data, NullPointer: "
                    + e.getMessage());
        }
        return null;
    }

    /**
     * Back steps through WebView history. When there is no history left it opens the quit dialog
     * and returns false. Every other key goes to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean flag = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webview.canGoBack()) {
                webview.goBack();
            } else {
                Exit();
                flag = false;
            }
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    /**
     * Confirming calls onDestroy directly, which kills the process; cancel only dismisses the
     * dialog.
     */
    public void Exit() {
        AlertDialog.Builder dialog_exit = new AlertDialog.Builder(this);
        dialog_exit.setTitle("退出");
        dialog_exit.setMessage("确定要退出？");
        dialog_exit.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        MainActivity.this.onDestroy();
                    }
                });
        dialog_exit.setNegativeButton("取消", null);
        dialog_exit.show();
    }

    @Override
    protected void onDestroy() {
        // The process is killed here, so nothing placed after these calls in onDestroy would run.
        super.onDestroy();
        webview.freeMemory();
        
        //退出时，杀死这个进程
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Each onResume is paired with an onPause report to MobclickAgent.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    //自定义一个内部类,异步获取广告开关并显示广告
    private class ADTask extends AsyncTask<Void,Void,String>{

        @Override
        protected String doInBackground(Void... params) {
            
            // Runs off the UI thread. The value fetched for the resolved key is stored in the
            // outer field and also returned to onPostExecute.
            offer_switcher=MobclickAgent.getConfigParams(getApplicationContext(), offer_switcher_key);
            return offer_switcher;
        }
        
        @Override
        protected void onPostExecute(String result){
            // Only the exact lowercase string "on" shows the banner; any other value leaves the ad
            // layout empty.
            if(result.equals("on")){
                System.out.println("offer_switche==="+offer_switcher);
                MainActivity.this.ShowAd();
            }
            
        }
        
    }
    
    /**
     * Scans every installed package linearly. It returns true on the first exact package-name
     * match and false if nothing matches or the list is empty.
     */
    public boolean checkPrograme(String packName) {
        PackageManager pm = getPackageManager();
        boolean flag = false;
        List<PackageInfo> packs = pm.getInstalledPackages(0);
        int count = packs.size();
        for (int i = 0; i < count; i++) {
            PackageInfo p = packs.get(i);
            if (p.packageName.equals(packName)) {
                flag = true;
                break;
            }
        }
        return flag;
    }
    
    public void ShowAd(){
        // A banner is added only if the layout contains adLayout, and each call appends another
        // AdView.
        LinearLayout layout = findViewById(R.id.adLayout);
        if (layout != null) {
            AdView adView = new AdView(this);
            layout.addView(adView);
            layout.invalidate();
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
    }

}
