/*
 * Full-screen portrait activity that shows the bundled detail page in a WebView and exposes an
 * AppDetail object to its JavaScript as appDetail. The launching intent supplies pagename, id and
 * flag; id is passed to AppDetail. On each resume, cached download statuses are checked against
 * files on disk. From the second resume on, the page is told to refresh through callbackRefresh().
 * getLauncherActivity resolves a package's launcher activity class name.
 */
package com.example.servicejar;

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
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableActivity extends Activity {

	/**
	 * Set to this in onCreate; syncDownloadStatus relies on it, and onResume always follows
	 * onCreate.
	 */
	private Context context = null;
	private WebView webView;
	private String appId;
	private String pageName;
	ProgressBar progressBar;
    public String flag = "detail";
    /**
     * The first onResume comes right after onCreate's initial load, so a refresh is only requested
     * from a count of 2.
     */
    int resumeCount = 0;

    /**
     * Asks for MAIN/LAUNCHER activities limited to the package and returns the class name of the
     * first match, or "" when there is none.
     */
    public static String getLauncherActivity(Context context, String packageName) {
        Intent intent = new Intent("android.intent.action.MAIN", null);
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.setPackage(packageName);
        PackageManager pManager = context.getPackageManager();
        List<ResolveInfo> apps = pManager.queryIntentActivities(intent, 0);
        if(apps != null && apps.size() > 0) {
            ResolveInfo info = apps.iterator().next();
            if(info != null)
                return info.activityInfo.name;
        }

        return "";
    }
	
	/**
	 * The WebView fills a white RelativeLayout. The large ProgressBar is added after it, so it is
	 * drawn centered on top. This must run before onCreate configures webView, since it creates
	 * it.
	 */
	private void initLayout(){
    	RelativeLayout root = new RelativeLayout(this);
    	root.setBackgroundColor(Color.WHITE);
    	webView = new WebView(this);
    	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT); 
    	webView.setVerticalScrollBarEnabled(false);
		root.addView(webView,layoutParams);
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
		RelativeLayout.LayoutParams progressLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		progressLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		root.addView(progressBar, progressLayoutParams);
    	RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
    	rootParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    	setContentView(root,rootParams);
		
    }
	/**
	 * 获取android sdk版本号
	 * 
	 * @return
	 */
	public int getSdkVersion() {
		// Parses the string Build.VERSION.SDK. A parse failure returns 0, which fails both
		// ICE_CREAM_SANDWICH checks in onCreate.
		int version = 0;
		try {
			version = Integer.valueOf(Build.VERSION.SDK);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return version;
	}
	
	/**
	 * Status 1 is checked against the temporary file (name plus tempSuffix), status 2 against the
	 * final APK, and status 3 against the final APK. A missing file moves 1 or 2 to 0 and 3 to 4.
	 * For example, a status-2 record whose APK was removed becomes 0.
	 */
	public void syncDownloadStatus() {
		HashMap<String, DownloadInfo> map = GoogleDownloader.getCache(context);
		if (map != null) {
			for (Map.Entry<String, DownloadInfo> entry : map.entrySet()) {
				DownloadInfo downloadInfo = entry.getValue();
				if (downloadInfo.status == 1) {
					String packageName = entry.getKey();
					File file = new File(Environment.getExternalStorageDirectory().toString()
							+ "/baoruan_download/SingleSpirit/",
							packageName + "_0"
									+ ".apk" + GoogleDownloader.tempSuffix);
					if (!file.exists()) {
						downloadInfo.status = 0;
						GoogleDownloader.storeRecord(context, packageName, downloadInfo);
					}
				} else if (downloadInfo.status == 2) { 
					String packageName = entry.getKey();
					File file = new File(Environment.getExternalStorageDirectory().toString()
							+ "/baoruan_download/SingleSpirit/",
							packageName + "_0" + ".apk");

					if (!file.exists()) {
						downloadInfo.status = 0;
						GoogleDownloader.storeRecord(context, packageName, downloadInfo);
					}

					
				} else if (downloadInfo.status == 3) {
					String packageKey = entry.getKey();
					File file = new File(Environment.getExternalStorageDirectory().toString()
							+ "/baoruan_download/SingleSpirit/",
							packageKey + "_0" + ".apk");
					if (!file.exists()) {
						downloadInfo.status = 4;
						GoogleDownloader.storeRecord(context, packageKey,downloadInfo);
					}
				}
			}
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which initLayout calls.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		context = this;
		Intent intent = getIntent();
		pageName = intent.getStringExtra("pagename");
		appId = intent.getStringExtra("id");
		// Replaces the default "detail"; becomes null if the intent has no flag extra.
		flag = intent.getStringExtra("flag");
		initLayout();
		webView.setBackgroundColor(Color.TRANSPARENT);
		final WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setRenderPriority(RenderPriority.HIGH); // 提高渲染的优先级
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		// The WebView database and Application Cache share this one directory under the app's
		// files dir.
		String dir = this.getFilesDir().getAbsolutePath()+"/webcache";
		webSettings.setDatabasePath(dir); //设置数据库路径
        webSettings.setAppCachePath(dir); //设置  Application Caches 缓存目录
        webSettings.setAppCacheEnabled(true); //开启 Application Caches 功能
		// Plugins and file access are switched on only at API 14 or later, as reported by
		// getSdkVersion.
		if (getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			webSettings.setPluginState(PluginState.ON);
			webSettings.setAllowFileAccess(true); 
		}
		if (getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			this.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		// Appends "|imei|channelId|tag" to the default user agent, using whatever AppConfig holds
		// now. For example, "Mozilla/5.0 ..." becomes "Mozilla/5.0 ...|123|7|t". Fields not yet
		// filled in appear as empty text between the bars.
		StringBuffer userAgent = new StringBuffer();
		userAgent.append("|").append(AppConfig.imei).append("|")
				.append(AppConfig.channelId).append("|").append(AppConfig.userAgentTag);
		String defaultUserAgent = webView.getSettings().getUserAgentString();
		webView.getSettings().setUserAgentString(
				defaultUserAgent + userAgent.toString());

		webView.setWebViewClient(new DetailWebViewClient(this));
		// 增加JS接口
		webView.addJavascriptInterface(new AppDetail(context,appId), "appDetail");
		// 加载页面
		webView.loadUrl("file:///android_asset/CoreTop/detail/index.html");

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Statuses are synced before the refresh call so the page reads the updated records.
		syncDownloadStatus();
		resumeCount++;
		if (resumeCount >= 2 && webView != null) {
			webView.loadUrl("javascript:callbackRefresh()");
		}

	}
}
