/*
 * Downloads APKs through the system DownloadManager into a fixed folder on external storage, keeps
 * each task's state in a static map saved through ClientUtil, and opens the package installer once
 * a file is in place. An instance built for one task either installs an APK that is already there
 * or enqueues a download under a temp-suffixed name. onDownloadComplete takes the DownloadManager
 * broadcast intent, strips the suffix, marks the record finished, sends a statistics event and
 * starts installation. The records map loads lazily on first use and is written back in full after
 * every update.
 */
package com.example.servicejar;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("NewApi")
public class GoogleDownloader {

	public static String downloadingLabel = "downloading";
	/**
	 * Added to the target name while downloading; onDownloadComplete handles only names ending
	 * with it and removes it to get the final .apk name.
	 */
	public static String tempSuffix = ".brtemp";
	private String taskId;
	private	String category = "game";
	private DownloadManager dm;
	private String fileBase;

	private int mode = 0;
	private Context context;
	/**
	 * Keyed by task id and shared by all instances and static calls; stays null until loadCache
	 * finds a stored HashMap or a save creates one.
	 */
	public static HashMap<String, DownloadInfo> records = null;
	private String appName;
	private String requestUrl;

	public GoogleDownloader(Context context, String url, String taskId, String appName,String category) {
		this.context = context;
		dm = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);
		requestUrl = url;
		// Parameters are joined with "&" only, so they form a valid query string only when url
		// already has one.
		this.requestUrl += "&imei=" + AppConfig.imei + "&channelId=" + AppConfig.channelId
				+ "&version=" + CoreService.version;
		this.taskId = taskId;
		// Sets the file names on disk: task id "42" gives 42_0.apk, or 42_0.apk.brtemp while
		// downloading; onDownloadComplete recovers "42" by cutting at the last underscore.
		this.fileBase = taskId + "_0";
		this.appName = appName;
		this.mode = 1;
		this.category = category;
	}

	public static void installApk(File file,Context context) {
		Intent i = new Intent();
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setAction(Intent.ACTION_VIEW);
		// ACTION_VIEW with the APK MIME type hands the file to the system installer; NEW_TASK is
		// needed because the context may not be an Activity.
		i.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
		context.startActivity(i);
	}

	public static HashMap<String, DownloadInfo> getCache(Context ctx) {
		// Returns null when nothing is stored and nothing has been saved yet.
		loadCache(ctx);
		return records;
	}

	// Renames the finished temp file, records and reports it, then installs the APK.
	public static void onDownloadComplete(Context context, Intent intent) {
		Log.e("download", "1");
		DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		// Is -1 when the intent carries no download id.
		long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(id);
		Cursor cursor = dm.query(query);

		String fileName = null;
		if (cursor != null && cursor.moveToFirst()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				fileName = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
				Logger.log("ApiClient", "COLUMN_LOCAL_FILENAME--->" + fileName);
			} else {
				fileName = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
				Logger.log("ApiClient", "COLUMN_LOCAL_URI--->" + fileName);
			}

		}
		cursor.close();

	// Only temp-suffixed names get the rename-and-record step; any other name returns here, so the
	// install step below is skipped as well.
	if (fileName != null && fileName.length() > 4) {
			if (!fileName.endsWith(tempSuffix)) {
				return;
			}
			String name = fileName.substring(fileName.lastIndexOf("/") + 1);
			if (name.endsWith(tempSuffix)) {
				// Looks up the temp file by its bare name in the fixed folder, not at the path
				// DownloadManager reported.
				String tempPath = Environment.getExternalStorageDirectory()
						.toString()
						+ "/baoruan_download/SingleSpirit/"
						+ name;
				
				File tempFile = new File(tempPath);
				if (tempFile.exists()) {
					String apkName = name.substring(0, name.length()
							- tempSuffix.length());
					File apkFile = new File(Environment.getExternalStorageDirectory()
							.toString()
							+ "/baoruan_download/SingleSpirit/"
							+ apkName);
					// If the rename fails, no record or statistic is written, and the install step
					// finds no file at the stripped path.
					boolean success = tempFile.renameTo(apkFile);
					if (success) {
						if(apkName.length()>4){
							// Example: "42_0.apk" gives baseName "42_0", the last underscore is at
							// index 2, so taskId is "42".
							String baseName = apkName.substring(0, apkName	.length() - 4);
							
							int index = baseName.lastIndexOf("_");
							if (index !=-1)
							{
								String taskId = baseName.substring(0, index);
								String flag;
								
								DownloadInfo info = getCache(context).get(taskId);
								// A known task keeps its flag and moves to status 2. An unknown
								// one takes the flag from TopActivity.gameType and gets a new
								// record holding the DownloadManager id.
								if (info != null)
								{
									flag = info.flag;
									info.status = 2;
									storeRecord(context, taskId,info);
								}
								else
								{
									flag = TopActivity.gameType;
									saveRecord(context, taskId,new DownloadInfo(id,2,taskId));
								}
								
								Map<String, Object> params = new HashMap<String, Object>();
								params.put("type", "12");
								params.put("p", taskId); // Task id.
								params.put("from", "spirit_game_top");
								params.put("flag", flag);
								ClientUtil.sendStatistics(context, params);
							}
						}
						
					}
				}
			}
		}
		
		if(fileName != null){
			if(fileName.endsWith(tempSuffix)){
				fileName = fileName.substring(0, fileName
						.length()
						- tempSuffix.length());
			}
			
			if(fileName.startsWith("file://")){
				fileName = fileName.substring(7);
			}
			File downloadedFile = new File(fileName);
			if(downloadedFile.exists()){
				installApk(downloadedFile,context);
				dm.remove(id);
			}
			
		}
	}
	
	public void startOrInstall() {
		try {
			// If creating the folder throws, the method returns before any install or download.
			File dir = new File(Environment.getExternalStorageDirectory(),
					"/baoruan_download/SingleSpirit/");
			if (!dir.exists()) {
				dir.mkdirs();
			}

		} catch (Exception e) {
			e.printStackTrace();

			return;
		}

		// Install directly if the APK was already downloaded
		File f = new File(Environment.getExternalStorageDirectory().toString()
				+ "/baoruan_download/SingleSpirit/", fileBase + ".apk");

		if (f.exists()) {
			if(CoreService.currentId.equals(taskId)){
				CoreService.pendingDownload = false;
			}
			if (mode == 1) {
				// Status 2 marks a finished file; a download id of -1 shows no DownloadManager
				// entry was involved.
				saveRecord(context,taskId,new DownloadInfo(-1, 2, taskId,category));
			}

			if (mode == 2) {
				saveRecord(context,taskId,new DownloadInfo(-1, 2, taskId));
			}

			installApk(f, context);
		} else {
			if (mode == 2) {
				Toast.makeText(context, "亲，开始下载乐玩游戏助手完整版了！", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, "亲，开始下载" + appName + "了！",
						Toast.LENGTH_SHORT).show();
			}

			enqueueDownload();
		}
	}

	public void enqueueDownload() {
		File f = new File(Environment.getExternalStorageDirectory().toString()
				+ "/baoruan_download/SingleSpirit/", fileBase + ".apk"
				+ tempSuffix);
		
		// Removes a leftover temp file so the new download can write the same name.
		if (f.exists()) {
			f.delete();
		}
		boolean startDownloading = true;
		Uri resource = Uri.parse(requestUrl);
		long downloadId = -1;
		try {
			DownloadManager.Request request = new DownloadManager.Request(resource);
			request.setAllowedNetworkTypes(
	                                    DownloadManager.Request.NETWORK_MOBILE |
	                                    DownloadManager.Request.NETWORK_WIFI);
			request.setAllowedOverRoaming(false);
			   request.setShowRunningNotification(true);
	            request.setVisibleInDownloadsUi(true);
			// Resolves under the external storage root, which matches the folder that
			// onDownloadComplete and startOrInstall search.
			request.setDestinationInExternalPublicDir(
					"/baoruan_download/SingleSpirit/", fileBase +".apk"+ tempSuffix);

			request.setTitle(appName);
			downloadId = dm.enqueue(request);
		} catch (Exception e) {
			// If building or enqueuing the request throws, a toast is shown and no record is
			// saved.
			Toast.makeText(this.context, "请打开应用列表中下载及下载管理器程序，以确保正常下载！", Toast.LENGTH_SHORT).show();
			startDownloading = false;
		}

		if (startDownloading) {
			// Status 1 marks a download that has been enqueued; the id lets onDownloadComplete's
			// query match it.
			if (mode == 1) {
				saveRecord(context,taskId,
						new DownloadInfo(downloadId, 1, taskId,category));
			}
			if (mode == 2) 
			{
				saveRecord(context,taskId, new DownloadInfo(downloadId, 1, taskId));
			}
		}
	}
	
	public static void loadCache(Context context)
	{	
		// Reads storage only once; later calls reuse the in-memory map. A stored value that is not
		// a HashMap leaves records null.
		if (records == null)	{
			Serializable stored = ClientUtil.loadObject(ClientUtil.recordsKey, context);
			if (stored != null && stored instanceof HashMap<?, ?>)
			{
				records = (HashMap<String, DownloadInfo>) stored;
			}
		}
	}
	
	public static void saveRecord(Context context ,String id, DownloadInfo info)
	{
		// Replaces any entry for id and writes the whole map back, creating the map first if none
		// was loaded.
		loadCache(context);
		
		if (records == null)
		{
			records = new HashMap<String, DownloadInfo>();
			records.put(id, info);
			ClientUtil.saveObject(records, ClientUtil.recordsKey, context);
		}
		else
		{
			records.put(id, info);
			ClientUtil.saveObject(records, ClientUtil.recordsKey, context);
		}
	}

	public static void storeRecord(Context context ,String id, DownloadInfo info)
	{
		// Follows the same steps as saveRecord: load, create the map if missing, put, then save
		// the whole map.
		loadCache(context);
		
		if (records == null)
		{
			records = new HashMap<String, DownloadInfo>();
			records.put(id, info);
			ClientUtil.saveObject(records, ClientUtil.recordsKey, context);
		}
		else
		{
			records.put(id, info);
			ClientUtil.saveObject(records, ClientUtil.recordsKey, context);
		}
	}

}
