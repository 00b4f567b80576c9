/*
 * A full-screen, portrait activity that shows a bundled HTML page in a WebView and gives that
 * page's script a GameTop object named "appTop". onCreate reads the launch extras, builds the
 * layout, sets up the WebView and adds config values to its user agent before loading the page.
 * Each resume checks the stored download records against files on external storage. From the
 * second resume on, it also asks the page to refresh through a script call. The back key and
 * onPause both finish the activity and broadcast ClientUtil.closeAction; onPause reports an event
 * first.
 */
package com.example.servicejar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

@SuppressLint("SetJavaScriptEnabled")
public class TopActivity extends Activity {
	public static String gameType="game";
	private Context context = null;
	private WebView webView;
	/**
	 * These launch extras are read in onCreate and passed to GameTop; only packageManageFlag gets
	 * a fallback, "no", when its extra is missing.
	 */
	private String appCid = "";
	private String appChannelId = "";
	private String packageManageFlag = "no";
	/**
	 * Built with this activity and handed to GameTop in onCreate.
	 */
	public Handler handler=new TopHandler(this);
	/**
	 * Returns null if either name is null or empty; otherwise returns a MAIN intent with NEW_TASK
	 * set, so it can be started from a context that is not an activity.
	 */
	public static Intent makeComponentIntent(String packageName, String className){
		Intent intent=null;
		if (packageName != null && !packageName.equals("") && className != null &&!className.equals("")) {
			intent = new Intent( "android.intent.action.MAIN" );
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClassName(packageName, className);
		}
		return intent;
	}
	/**
	 * Returns the class name of the first launcher activity that the package manager resolves for
	 * pkgName, or "" if none resolves; when a package has several launcher entries, the rest are
	 * ignored.
	 */
	public static String getLauncherActivityName(Context mContext, String pkgName) {
		Intent intent = new Intent("android.intent.action.MAIN", null);
		intent.addCategory("android.intent.category.LAUNCHER");
		intent.setPackage(pkgName);
		List<ResolveInfo> resolveinfoList = mContext.getPackageManager().queryIntentActivities(intent, 0);
		if(resolveinfoList == null || resolveinfoList.size() <= 0)
			return "";
		ResolveInfo resolveinfo = resolveinfoList.iterator().next();
		if (resolveinfo != null) {
			return resolveinfo.activityInfo.name;
		}
		return "";
	}
	/**
	 * Sends a two-entry map through ClientUtil.sendStatistics, with type as a decimal string; for
	 * example, type 34 is sent as "34".
	 */
	public static void reportEvent(int type, String p, Context mContext) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("type", "" + type);
		map.put("p", p);
		ClientUtil.sendStatistics(mContext, map);
	}
	/**
	 * mContext must be an Activity, or the cast throws ClassCastException; finish runs before the
	 * broadcast.
	 */
	public static void closeActivity(Context mContext) {
		((Activity)mContext).finish();
		mContext.sendBroadcast(new Intent(ClientUtil.closeAction));
	}
	ProgressBar progressBar;
	
	/**
	 * The spinner is added after the WebView, so it is drawn above it, centered on the white
	 * background.
	 */
	private void initLayout(){
		RelativeLayout relativeLayout=new RelativeLayout(this);
		relativeLayout.setBackgroundColor(Color.WHITE);
		webView=new WebView(this);
		RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		webView.setVerticalScrollBarEnabled(false);
		relativeLayout.addView(webView,layoutParams);
		
		progressBar=new ProgressBar(this,null,android.R.attr.progressBarStyleLarge);
		RelativeLayout.LayoutParams progressLayoutParams=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		progressLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		relativeLayout.addView(progressBar, progressLayoutParams);
		
		RelativeLayout.LayoutParams relativeLayoutParams=new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		setContentView(relativeLayout,relativeLayoutParams);
		
	}
	/** Resets stored download states whose apk file is no longer on external storage. */
	public void checkDownloadedFiles(){
		// A null cache means there are no records to check.
		HashMap<String, DownloadInfo> gameMap= GoogleDownloader.getCache(context);
		if(gameMap==null)
			return;
		Set<Entry<String, DownloadInfo>> set=gameMap.entrySet();
		for (Iterator<Entry<String, DownloadInfo>> it = set.iterator(); it.hasNext();) {
			Entry<String,DownloadInfo> entry = it.next();
			DownloadInfo downloadInfo=entry.getValue();
			// Status 1 looks for the temp-suffixed file, while 2 and 3 look for the final apk. If
			// the file is missing, 1 and 2 become 0 and 3 becomes 4; other statuses are left as
			// they are. For example, key "abc" with status 2 checks
			// ".../baoruan_download/SingleSpirit/abc_0.apk".
			if (downloadInfo.status==1) {
				String path=Environment.getExternalStorageDirectory().toString()+"/baoruan_download/SingleSpirit/";
				String fileName =entry.getKey()+"_0.apk";
				File file=new File(path,fileName+GoogleDownloader.tempSuffix);
				if (!file.exists()) {
					downloadInfo.status = 0;
					// Each change is stored at once while iterating; the entry's value is changed
					// in place and the map is not modified.
					GoogleDownloader.storeRecord(context, entry.getKey(), downloadInfo);
				}
			}else if(downloadInfo.status==2){
				String path=Environment.getExternalStorageDirectory().toString()+"/baoruan_download/SingleSpirit/";
				String fileName =entry.getKey()+"_0.apk";
				File file=new File(path,fileName);
				if (!file.exists()) {
					downloadInfo.status = 0;
					GoogleDownloader.storeRecord(context, entry.getKey(), downloadInfo);
				}
			} else if (downloadInfo.status==3) {
				String path=Environment.getExternalStorageDirectory().toString()+"/baoruan_download/SingleSpirit/";
				String fileName =entry.getKey()+"_0.apk";
				File file=new File(path,fileName);
				if (!file.exists()) {
					downloadInfo.status = 4;
					GoogleDownloader.storeRecord(context, entry.getKey(),downloadInfo);
				}
			}
		}
	}
		
	/**
	 * Parses the legacy SDK string and returns 0 if it is not numeric; the version checks below
	 * then turn off the gated settings.
	 */
	public int getSdkVersion(){
		int sdkVer=0;
		try {
			sdkVer=Integer.valueOf(android.os.Build.VERSION.SDK);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return sdkVer;
	}
	@Override
	 protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, which initLayout calls.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		context = this;
		appCid = getIntent().getStringExtra("c2");
		appChannelId=getIntent().getStringExtra("c");
		packageManageFlag=getIntent().getStringExtra("isPackageManage");
		if(packageManageFlag==null)
		{
			packageManageFlag="no";
		}
		
		ClientUtil.init(context);
		
		initLayout();
		
		webView.setBackgroundColor(Color.TRANSPARENT); // 设置背景色  
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setRenderPriority(RenderPriority.HIGH);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);

		// The database and app cache share one directory under the app's internal files.
		String dir = getFilesDir().getAbsolutePath() + "/webcache";
		webSettings.setDatabasePath(dir);
		webSettings.setAppCachePath(dir);
		webSettings.setAppCacheEnabled(true);
		if(getSdkVersion()>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			////if sdk version could support plugin,set plugin state
			webSettings.setPluginState(WebSettings.PluginState.ON);
			webSettings.setAllowFileAccess(true);// 可以读取文件缓存
		}
		if(getSdkVersion()>=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
                getWindow().setFlags( WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,  
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);  
		}
		
		// Appends "|channel|version|tag" to the default user agent; for example, values C, 12 and
		// T give "...|C|12|T".
		StringBuffer buf = new StringBuffer();
		buf.append("|").append(AppConfig.channelId);
		buf.append("|").append(AppConfig.versionCode);
		buf.append("|").append(AppConfig.packageTag);
		String ua = webSettings.getUserAgentString();  
		webSettings.setUserAgentString(ua + buf.toString());
		
		webView.setWebViewClient(new TopWebViewClient(this));
		// The page's script reaches this object as appTop; it is registered before loadUrl, so the
		// page can see it once loaded.
		webView.addJavascriptInterface(new GameTop(context, appCid, appChannelId,packageManageFlag,handler), "appTop");
		webView.loadUrl("file:///android_asset/CoreTop/gameTop/index.html");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.log("ly3", "3");
		// Back-key presses finish the activity instead of taking the default path, and return true
		// to consume the event.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			closeActivity(context);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Every pause reports event 34 with this package name and then finishes the activity.
		reportEvent(34, context.getPackageName(), context);
		closeActivity(context);
	}
	/**
	 * The first resume comes right after onCreate's loadUrl, so refresh is only requested from the
	 * second resume on.
	 */
	int resumeCount=0;
	@Override
	protected void onResume() {
		super.onResume();
		checkDownloadedFiles();
		resumeCount++;
		if (resumeCount>=2&&webView!=null) {
			// Depends on the loaded page defining callbackRefresh.
			webView.loadUrl("javascript:callbackRefresh()");
		}
	}
}
