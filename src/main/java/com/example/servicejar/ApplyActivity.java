package com.example.servicejar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 软件应用。
 * 
 */
public class ApplyActivity extends Activity {
    
    private Context          context        = null;
    
    private String           packageManage  = "no";
    
    public Handler           handler        = new ApplyHandler(this);
    
    private PackageManager   packageManager = null;
    
    private WebView          webView;
    
    ProgressBar              progressBar;
    
    int                      resumeCount    = 0;
    
    public static String     softType       = "soft";
    
    /**
     * 生成启动activity的Intent.
     */
    public static Intent createLaunchIntent(String packageName, String className) {
        // Returns null unless both names are non-empty, so callers must check before starting it.
        Intent newIntent = null;
        if (packageName != null && !packageName.equals("") && className != null
                && !className.equals("")) {
            newIntent = new Intent(Intent.ACTION_MAIN);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            newIntent.setClassName(packageName, className);
        }
        return newIntent;
    }
    
    /**
     * 获取main activity的名称。
     */
    public static String getLauncherActivity(Context context, String pkgname) {
        // Takes the first activity that matches MAIN plus LAUNCHER in the package. Returns "" when
        // none resolves, for example when the package is not installed.
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(pkgname);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        if (list != null && list.size() > 0) {
            ResolveInfo ri = list.iterator().next();
            if (ri != null) {
                return ri.activityInfo.name;
            }
        }
        return "";
    }
    
    /**
     * Send statistic data.
     */
    public static void sendStatistic(int type, String packName, Context context) {
        // The type is sent as a string, so 35 becomes "35".
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("type", "" + type);
        map.put("p", packName);
        ClientUtil.sendStatistics(context, map);
    }
    
    /**
     * The context must be an Activity or the cast throws. The activity is finished before
     * ACTION_APPLY_FINISHED is broadcast.
     */
    public static void finishAndNotify(Context context) {
        ((Activity) context).finish();
        context.sendBroadcast(new Intent(ClientUtil.ACTION_APPLY_FINISHED));
    }
    
    private void initViews() {
        RelativeLayout rl = new RelativeLayout(this);
        rl.setBackgroundColor(Color.WHITE);
        webView = new WebView(this);
        
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        webView.setVerticalScrollBarEnabled(false);
        rl.addView(webView, layoutParams);
        
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        RelativeLayout.LayoutParams pbLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pbLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        rl.addView(progressBar, pbLayoutParams);
        
        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rlParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        setContentView(rl, rlParams);
    }
    
    public void updateDownloadStatus() {
        HashMap<String, DownloadInfo> map = GoogleDownloader.getCache(context);
        if (map != null) {
            for (Map.Entry<String, DownloadInfo> entry : map.entrySet()) {
                DownloadInfo value = entry.getValue();
                if (value.status == 1) {
                    String key = entry.getKey();
                    File newpackageFile = new File(Environment.getExternalStorageDirectory()
                            .toString()
                            + "/baoruan_download/SingleSpirit/", key + "_0" + ".apk"
                            + GoogleDownloader.tempSuffix);
                    if (!newpackageFile.exists()) {
                        value.status = 0;
                        GoogleDownloader.storeRecord(context, key, value);
                    }
                } else if (value.status == 2) {
                    String key = entry.getKey();
                    File newpackageFile = new File(Environment.getExternalStorageDirectory()
                            .toString()
                            + "/baoruan_download/SingleSpirit/", key + "_0" + ".apk");
                    if (!newpackageFile.exists()) {
                        value.status = 0;
                        GoogleDownloader.storeRecord(context, key, value);
                    }
                } else if (value.status == 3) {
                    String key = entry.getKey();
                    File newpackageFile = new File(Environment.getExternalStorageDirectory()
                            .toString()
                            + "/baoruan_download/SingleSpirit/", key + "_0" + ".apk");
                    if (!newpackageFile.exists()) {
                        value.status = 4;
                        GoogleDownloader.storeRecord(context, key, value);
                    }
                }
            }
        }
    }
    
    public int getSdkVersion() {
        int sdkInt = 0;
        try {
            // Parses the string SDK field. A non-numeric value yields 0, which fails both version
            // checks in onCreate.
            sdkInt = Integer.valueOf(android.os.Build.VERSION.SDK);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return sdkInt;
    }
    
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 强制为竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        context = this;
        // A missing extra defaults to "no" before it is handed to AppTop.
        packageManage = getIntent().getStringExtra("isPackageManage");
        if (packageManage == null) {
            packageManage = "no";
        }
        ClientUtil.getNetworkType(context);
        initViews();
        webView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings mWebSettings = webView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setDatabaseEnabled(true);
        
        String dir = getFilesDir().getAbsolutePath() + "/webcache";
        mWebSettings.setDatabasePath(dir);
        mWebSettings.setAppCachePath(dir);
        mWebSettings.setAppCacheEnabled(true);
        // Plugins and file access are turned on only from ICE_CREAM_SANDWICH onward.
        if (getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mWebSettings.setPluginState(WebSettings.PluginState.ON);
            mWebSettings.setAllowFileAccess(true);
        }
        
        if (getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        
        // Appends "|imei|channelId|clientTag" to the default user agent. The values are read as
        // they stand, so any empty one leaves an empty field, such as "||".
        StringBuffer sb = new StringBuffer();
        sb.append("|");
        sb.append(AppConfig.imei);
        sb.append("|");
        sb.append(AppConfig.channelId);
        sb.append("|");
        sb.append(AppConfig.clientTag);
        
        String ua = webView.getSettings().getUserAgentString();
        Logger.debug("ua", ua + sb.toString());
        webView.getSettings().setUserAgentString(ua + sb.toString());
        webView.setWebViewClient(new ApplyWebClient(this));
        // Page script reaches AppTop under the name "appTop", which must match the name the page
        // calls.
        webView.addJavascriptInterface(new AppTop(context, packageManage, handler), "appTop");
        
        String url = "file:///android_asset/CoreTop/softTop/index.html";
        webView.loadUrl(url);
    }
    
    /**
     * A back key press finishes the activity and notifies right away. Every other key gets default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        Logger.debug("ly3", "3");
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            ApplyActivity.finishAndNotify(context);
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
    
    /**
     * Leaving the screen for any reason sends statistic 35 and finishes, so this activity never
     * stays paused in the back stack.
     */
    @Override
    protected void onPause() {
        super.onPause();
        sendStatistic(35, context.getPackageName(), context);
        finishAndNotify(context);
    }
    
    /**
     * The resume that follows onCreate counts as 1. Only later resumes call the page's
     * callbackRefresh, and they do so after records have been reconciled with the files.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateDownloadStatus();
        resumeCount++;
        if (resumeCount >= 2 && webView != null) {
            webView.loadUrl("javascript:callbackRefresh()");
        }
    }
    
}
