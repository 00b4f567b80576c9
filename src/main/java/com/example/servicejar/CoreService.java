package com.example.servicejar;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import java.io.IOException;

/**
 * The background service: ServiceStarter starts it and its alarm starts it again. It fills
 * AppConfig, caches the game list for the game top page and hands finished downloads to
 * GoogleDownloader.
 */
public class CoreService extends Service {

	public static String version = "1.0";
	/** The task id of a download that waits to be installed, and whether it still waits. */
	public static String currentId = "";
	public static boolean pendingDownload = false;

	private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			GoogleDownloader.onDownloadComplete(context, intent);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ClientUtil.init(this);
		final Context context = getApplicationContext();
		ClientUtil.requests.execute(new Runnable() {
			public void run() {
				try {
					String games = ClientUtil.request(context, "apps?type=" + TopActivity.gameType, null);
					ClientUtil.saveObject(games, ClientUtil.CACHE_DEFAULT_DATA, context);
				} catch (IOException e) {
					Logger.log("CoreService", "game list not cached: " + e);
				}
			}
		});
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(downloadReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
