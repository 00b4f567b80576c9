/*
 * Lets a web page manage app downloads through a JavaScript bridge and ask about their state. Each
 * app is stored as "<package>_0.apk" in one fixed folder on external storage. Most methods read
 * the per-package DownloadInfo map from GoogleDownloader.getCache and check its numeric status and
 * whether the APK file exists. Changed statuses are written back with storeRecord or saveRecord.
 * Status 1 is treated as downloading and 2 as downloaded. Deleting the file moves 2 to 0 and 3 to
 * 4. Other methods return constructor values, shared identifiers and JSON package lists.
 */
package com.example.servicejar;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameTop {
	protected Context context = null;// 上下文
	/**
	 * Fetched lazily the first time delDownLoadingPackage needs to remove a download.
	 */
	private DownloadManager manager;// 下载管理器
	/**
	 * Filled lazily on the first isInstall call with a non-empty name, then reused.
	 */
	private PackageManager packageManager = null;
	private String appCid = "";
	private String appChannelId = "";
	/**
	 * Only the exact, case-sensitive string "yes" makes isDownloadManage return true; any other
	 * value, including null, gives false.
	 */
	private String isPackageManage = "no";
	/**
	 * Passed to each GoogleDownloader created by down and stored in records rebuilt by
	 * handleCleanDataButPackageExist.
	 */
	public String flag = "game";
	public Handler handler;//handler

	public GameTop(Context context,String appCid,String appChannelId,String isPackageManage,Handler handler){
		this.context = context;
		this.appCid = appCid;
		this.appChannelId = appChannelId;
		this.isPackageManage = isPackageManage;
		this.handler = handler;
	}

	/**
	 * 下载完成，删除应用包
	 */
	public void cleanPackageWithDownLoadComplete() {
		// If getCache returns null nothing happens. Only records with status 2 or 3 whose APK
		// still exists are changed: 2 becomes 0 and 3 becomes 4. Records whose file is already
		// gone keep their status.
		HashMap<String, DownloadInfo> map = GoogleDownloader.getCache(context);
		if (map != null) {
			for (Map.Entry<String, DownloadInfo> entry : map.entrySet()) {
				DownloadInfo value = entry.getValue();
				//下载完成
				if (value.status == 2) {
					String key = entry.getKey();
					File file = new File(Environment.getExternalStorageDirectory().toString()
							+ "/baoruan_download/SingleSpirit/",
							key + "_0" + ".apk");
					if (file.exists()) {
						file.delete();
						value.status = 0;
						// Each changed record is written back on its own as soon as its file is
						// handled.
						GoogleDownloader.storeRecord(context, key, value);
					}
					//文件被删除， 更新标志位
				} else if (value.status == 3) {
					String key = entry.getKey();
					File file = new File(Environment.getExternalStorageDirectory().toString()
							+ "/baoruan_download/SingleSpirit/",
							key + "_0" + ".apk");
					if (file.exists()) {
						file.delete();
						value.status = 4;
						GoogleDownloader.storeRecord(context, key, value);
					}
				}
			}
		}
	}

	/**
	 * 关闭activity
	 */
	@JavascriptInterface
	public void close() {
		TopActivity.closeActivity(context);
	}
	
	/**
	 * 删除所有安装包
	 */
	@JavascriptInterface
	public void delAllPackage() {
		// Runs the same bulk cleanup as cleanPackageWithDownLoadComplete and shows no toast.
		cleanPackageWithDownLoadComplete();
	}
	
	/**
	 * 取消正在下载的应用
	 * @param packageName
	 * @param appName
	 */
	@JavascriptInterface
	public boolean delDownLoadingPackage(String packageName, String appName) {
		// Returns true only when the record exists, has status 1, has a positive downloadId, and
		// DownloadManager.remove reports at least one removed entry. In that case status is reset
		// to 0 and a toast is shown; otherwise nothing changes.
		HashMap<String, DownloadInfo> map = GoogleDownloader.getCache(context);
		boolean resultStatus = false;
		DownloadInfo downloadInfo = null;
		if (map != null) {
			downloadInfo = map.get(packageName);
		}

		if (downloadInfo != null && downloadInfo.status == 1) {// 正在下载
			if (manager == null) {
				manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			}
			// The short-circuit skips the remove call entirely when downloadId is 0 or negative.
			if (downloadInfo.downloadId > 0 && manager.remove(downloadInfo.downloadId) > 0) {
				downloadInfo.status = 0;// 删除后，更新状态
				GoogleDownloader.storeRecord(context, packageName, downloadInfo);
				Toast.makeText(context, "亲，" + appName + "已取消下载！", Toast.LENGTH_SHORT).show();
				resultStatus = true;
			}
		}
		return resultStatus;
	}
	
	/**
	 * 删除安装包
	 * @param packageName
	 * @param appName
	 */
	@JavascriptInterface
	public boolean delPackage(String packageName, String appName) {
		// Applies the same status moves as the bulk cleanup, but to one package, and shows a
		// toast. Returns false for a null or empty name, a missing record, any status other than 2
		// or 3, or a missing file.
		boolean b = false;
		if (packageName == null || "".equals(packageName)) {
			b = false;
		} else {
			DownloadInfo downloadInfo = null;
			HashMap<String, DownloadInfo> map = GoogleDownloader.getCache(context);
			if (map != null) {
				downloadInfo = map.get(packageName);
			}
			if (downloadInfo == null) {
				b = false;
			} else {
				// 下载完成，进行删除
				if (downloadInfo != null && downloadInfo.status == 2) {
					File file = new File(Environment.getExternalStorageDirectory().toString()
							+ "/baoruan_download/SingleSpirit/",
							packageName + "_0" + ".apk");
					if (file.exists()) {
						file.delete();
						downloadInfo.status = 0;
						GoogleDownloader.storeRecord(context, packageName, downloadInfo);
						Toast.makeText(context, "亲，" + appName + "的安装包已删除！", Toast.LENGTH_SHORT).show();
						return true;
					}
					
				} else if (downloadInfo != null && downloadInfo.status == 3) {
					File file = new File(Environment.getExternalStorageDirectory().toString()
							+ "/baoruan_download/SingleSpirit/",
							packageName + "_0" + ".apk");
					if (file.exists()) {
						file.delete();
						downloadInfo.status = 4;
						GoogleDownloader.storeRecord(context, packageName, downloadInfo);
						Toast.makeText(context, "亲，" + appName + "的安装包已删除！", Toast.LENGTH_SHORT).show();
						return true;
					}
				}
			}
		}

		return b;
	}
	
	/**
	 * 下载应用
	 * @param channelId
	 * @param cid
	 * @param url
	 * @param packageName
	 * @param appName
	 * @return
	 */
	@JavascriptInterface
	public boolean down(String channelId, String cid, String url, String packageName,
			String appName) {
		// Checks run in order: no network (networkType -1) first, then unmounted external storage,
		// each with a toast. Otherwise the download is started. The method returns true as soon as
		// startOrInstall returns, whatever happens to the download afterwards.
		boolean b = false;
		if (AppConfig.networkType == -1) {
			Toast.makeText(context, "亲，没有网络哦！", Toast.LENGTH_LONG).show();
		} else if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(context, "亲，找不到手机的SD卡！", Toast.LENGTH_LONG).show();
		} else {
			GoogleDownloader gd = new GoogleDownloader(context, url, packageName, appName, flag);
			gd.startOrInstall();
			b = true;
			// Saving the display name here lets downloadingJson and unInstallJson list the app
			// without parsing its APK.
			PrefsHelper.putValue(context, PrefsHelper.appNamePrefs, packageName, appName);
			Intent intent = new Intent(ClientUtil.ACTION_DOWNLOAD_START);
			intent.putExtra("packageName", packageName);
			intent.putExtra("channelId", channelId);
			intent.putExtra("cid", cid);
			// Receivers of ACTION_DOWNLOAD_START get the packageName, channelId and cid extras.
			context.sendBroadcast(intent);
		}

		return b;
	}
	
	@JavascriptInterface
	public String getDownLoadingPackages() {
		return downloadingJson();
	}
	
	@JavascriptInterface
	public String getNotInstallPackages() {
		return unInstallJson();
	}
	
	/**
	 * 正在下载的app信息
	 * @return
	 */
	public String downloadingJson() {
		// Builds one object per status-1 record, e.g. [{"package_name":"a.b","name":"Game"}]. The
		// name comes from prefs. If it is empty, the label is read from the APK at the usual path.
		// If the archive can't be parsed the name stays "".
		HashMap<String, DownloadInfo> map = GoogleDownloader.getCache(context);
		JSONArray json = null;
		if (map != null) {
			json = new JSONArray();
			PackageManager pm = context.getPackageManager();
			for (Map.Entry<String, DownloadInfo> entry : map.entrySet()) {
				DownloadInfo downloadInfo = entry.getValue();
				if (downloadInfo.status == 1) {
					String packageName = entry.getKey();
					String name = PrefsHelper.getValue(context, PrefsHelper.appNamePrefs, packageName, "");
					if("".equals(name)){
						String path = Environment.getExternalStorageDirectory().toString()+"/baoruan_download/SingleSpirit/"+packageName+"_0"+".apk";
				        PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
						if (info != null) {
				        ApplicationInfo appInfo = info.applicationInfo;
						// Both source paths must point at the archive so getApplicationLabel can
						// load the label from an APK that is not installed.
						appInfo.sourceDir = path;
						appInfo.publicSourceDir = path;
					    name =(String) pm.getApplicationLabel(appInfo);
					    // Caching the parsed label in prefs means later calls skip reading the
					    // archive.
					    PrefsHelper.putValue(context, PrefsHelper.appNamePrefs, packageName, name);
						}
			        }
					JSONObject jsonObj = new JSONObject();
					try {
						jsonObj.put("package_name", packageName);
						jsonObj.put("name", name);
						json.put(jsonObj);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// A null cache and an empty list both return null rather than "[]".
		return (json == null || json.length() == 0) ? null : json.toString();
	}
	
	@JavascriptInterface
	public String getImei() {
		// Read once and kept in the static AppConfig.imei, which TableActivity also puts into the
		// WebView user agent.
		if ("".equals(AppConfig.imei)) {
			AppConfig.imei = ClientUtil.getImei(this.context);
		}
		return AppConfig.imei;
	}
	/**
	 * 获取版本号
	 * @return
	 */
	@JavascriptInterface
	public String getVersion() {
		return CoreService.version;
	}
	
	/**
	 * 获取渠道号
	 * @return
	 */
	@JavascriptInterface
	public String getChannelId() {
		// Parsed once from the bundled CoreTop/res/strings.xml asset. On IOException it stays
		// empty and the next call tries again.
		if ("".equals(AppConfig.channelId)) {
			try {
				AppConfig.channelId = StringsParser.parseChannelId(context
						.getAssets().open("CoreTop/res/strings.xml"));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return AppConfig.channelId;
	}
	
	/**
	 * 判断是否开启下载管理
	 * @return
	 */
	@JavascriptInterface
	public boolean isDownloadManage() {
		boolean b = false;
		if ("yes".equals(this.isPackageManage)) {
			b = true;
		}
		return b;
	}
	
	/**
	 * 获取应用的CID
	 * @return
	 */
	@JavascriptInterface
	public String getAppCid() {
		return this.appCid;
	}
	
	/**
	 * 获取应用的渠道号
	 * @return
	 */
	@JavascriptInterface
	public String getAppChannelId() {
		return this.appChannelId;
	}
	
	/**
	 * 判断是否在下载中
	 * @param packageName
	 * @return
	 */
	@JavascriptInterface
	public boolean isDownStatus(String packageName) {
		// True only when a record exists with status 1; a null cache, missing record or any other
		// status gives false.
		boolean b = false;
		if (packageName == null || "".equals(packageName)) {
			b = false;
		} else {
			HashMap<String, DownloadInfo> map = GoogleDownloader.getCache(context);
			DownloadInfo downloadInfo = null;
			if (map != null) {
				downloadInfo = map.get(packageName);
				if (downloadInfo != null) {

					if (downloadInfo.status == 1) {// 正在下载
						b = true;
					} else {
						b = false;
					}
				}
			} else {
				b = false;
			}
		}
		return b;
	}
	
	/**
	 * 判断安装包是否存在
	 * @param packageName
	 * @return
	 */
	@JavascriptInterface
	public boolean isExistsPackage(String packageName) {
		// When the APK is missing, this query also resets the package's stale record through
		// handlePackageNotExist.
		boolean b = false;
		if (packageName == null || "".equals(packageName)) {
			b = false;
		} else {
			File file = new File(Environment.getExternalStorageDirectory().toString() + "/baoruan_download/SingleSpirit/", packageName + "_0" + ".apk");
			if (file.exists()) {
				b = true;
			}else{
				handlePackageNotExist(packageName);
			}
		}
		return b;
	}

	/**
	 * 安装
	 * @param packageName
	 * @return
	 */
	@JavascriptInterface
	public boolean install(String packageName) {
		// True means only that the file existed and was passed to installApk, not that
		// installation finished.
		boolean b = false;
		if (packageName == null || "".equals(packageName)) {
			b = false;
		} else {
			File file = new File(Environment.getExternalStorageDirectory().toString()
					+ "/baoruan_download/SingleSpirit/",
					packageName + "_0" + ".apk");
			if (file.exists()) {
				GoogleDownloader.installApk(file, context);
				b = true;
			}
		}

		return b;
	}
	
	/**
	 * 判断是否安装
	 * @param packageName
	 * @return
	 */
	@JavascriptInterface
	public boolean isInstall(String packageName) {
		// getPackageInfo throws NameNotFoundException for a package that is not installed. It is
		// caught, pi stays null and the result is false.
		boolean b = false;
		if (packageName == null || "".equals(packageName)) {
			b = false;
		} else {
			if (this.packageManager == null) {
				this.packageManager = context.getPackageManager();
			}
			PackageInfo pi = null;
			try {
				pi = packageManager.getPackageInfo(packageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
			}
			if (pi == null) {
				b = false;
			} else {
				b = true;
			}
		}

		return b;
	}

	/**
	 * 判断下载是否完成
	 * @param packageName
	 * @return
	 */
	@JavascriptInterface
	public boolean isDownSuccess(String packageName) {
		// If the cache or the record is missing, the method checks the disk instead. An APK still
		// present there is recorded again as status 2 and counts as downloaded.
		boolean b = false;
		if (packageName == null || "".equals(packageName)) {
			b = false;
		} else {
			HashMap<String, DownloadInfo> map = GoogleDownloader.getCache(context);
			DownloadInfo downloadInfo = null;
			if (map != null) {
				downloadInfo = map.get(packageName);
				if (downloadInfo == null) {
					b = handleCleanDataButPackageExist(packageName);
					
				} else {
					if (downloadInfo.status == 2) {
						b = true;
					} else {
						b = false;
					}
				}
			} else {
				b = handleCleanDataButPackageExist(packageName);
			}
		}
		return b;
	}
	
	/**
	 * 打开应用
	 * @param packageName
	 * @return
	 */
	@JavascriptInterface
	public boolean open(String packageName) {
		// Returns true for any non-empty name once startActivity returns. The target is the
		// package's launcher activity as found by TopActivity.
		boolean b = false;
		if (packageName == null || "".equals(packageName)) {
		} else {
			context.startActivity(TopActivity.makeComponentIntent(
					packageName,
					TopActivity.getLauncherActivityName(context,
							packageName)));
			b = true;
		}
		return b;
	}
	
	@JavascriptInterface
	public String getCacheDefaultData() {
		// Anything cached under CACHE_DEFAULT_DATA that is not a String is returned as null.
		String content = null;
		Object object = ClientUtil.loadObject(ClientUtil.CACHE_DEFAULT_DATA, context);
		if (object != null && object instanceof String) {
			content = (String) object;
		}
		return content;
	}

	/**
	 * 待安装的App信息
	 * @return
	 */
	public String unInstallJson() {
		// Works like downloadingJson but lists status-2 records, with the same label fallback and
		// the same null result when nothing matches.
		HashMap<String, DownloadInfo> map = GoogleDownloader.getCache(context);
		JSONArray json = null;
		if (map != null) {
			json = new JSONArray();
			PackageManager pm = context.getPackageManager();
			for (Map.Entry<String, DownloadInfo> entry : map.entrySet()) {
				DownloadInfo downloadInfo = entry.getValue();
				if (downloadInfo.status == 2) {
					String packageName = entry.getKey();
					String name = PrefsHelper.getValue(context, PrefsHelper.appNamePrefs, packageName, "");
			        if("".equals(name)){
						String path = Environment.getExternalStorageDirectory().toString()+"/baoruan_download/SingleSpirit/"+packageName+"_0"+".apk";
				        PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
						if (info != null) {
				        ApplicationInfo appInfo = info.applicationInfo;
						appInfo.sourceDir = path;
						appInfo.publicSourceDir = path;
					    name =(String) pm.getApplicationLabel(appInfo);
					    PrefsHelper.putValue(context, PrefsHelper.appNamePrefs, packageName, name);
						}
			        }
					JSONObject jsonObj = new JSONObject();
					try {
						jsonObj.put("package_name", packageName);
						jsonObj.put("name", name);
						json.put(jsonObj);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return (json == null || json.length() == 0) ? null : json.toString();
	}

	
	/**
	 * 安装包不存在时，重置下载状态
	 */
	public void handlePackageNotExist(String packageName) {
		// Resets the record to 0 unless its status is 1 or 3, which are left alone. This path
		// writes with saveRecord rather than storeRecord.
		HashMap<String, DownloadInfo> map = GoogleDownloader.getCache(context);
		DownloadInfo downloadInfo = null;
		if (map != null) {
			downloadInfo = map.get(packageName);
			if (downloadInfo != null && downloadInfo.status != 3 && downloadInfo.status != 1) {
				downloadInfo.status = 0;
				GoogleDownloader.saveRecord(context, packageName,downloadInfo);
			}
		}
	}

	/**
	 * Needs mounted external storage. The rebuilt record has downloadId -1 and status 2, so
	 * delDownLoadingPackage would never try to remove it from DownloadManager.
	 */
	public boolean handleCleanDataButPackageExist(String packageName) {
		boolean b = false;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File file = new File(Environment.getExternalStorageDirectory()
					.toString() + "/baoruan_download/SingleSpirit/", packageName
					+ "_0" + ".apk");
			if (file.exists()) {
				GoogleDownloader.saveRecord(context, packageName,
						new DownloadInfo(-1l, 2, packageName, flag));
				b = true;
			}
		}

		return b;
	}
}
