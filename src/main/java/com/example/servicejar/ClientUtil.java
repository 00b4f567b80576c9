package com.example.servicejar;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The client's state, its stored objects and values, and its requests to the server.
 */
public class ClientUtil {

	public static final String ACTION_PACKAGES_CHANGED = "com.example.servicejar.action.PACKAGES_CHANGED";
	public static final String ACTION_APP_INSTALLED = "com.example.servicejar.action.APP_INSTALLED";
	public static final String ACTION_APPLY_FINISHED = "com.example.servicejar.action.APPLY_FINISHED";
	public static final String ACTION_DOWNLOAD_START = "com.example.servicejar.action.DOWNLOAD_START";
	public static final String closeAction = "com.example.servicejar.action.TOP_CLOSED";

	/** Files of serialized objects: the download records and the cached game list. */
	public static final String recordsKey = "download_records";
	public static final String CACHE_DEFAULT_DATA = "cache_default_data";

	/** Values stored once the server has answered. */
	public static final String KEY_PACKAGES = "packages";
	public static final String KEY_DOWNLOAD_CONFIG = "download_config";
	static final String valuesPrefs = "client_values";

	/** Requests go to the server one at a time, off the UI thread. */
	static final ExecutorService requests = Executors.newSingleThreadExecutor();

	public static void init(Context context) {
		if ("".equals(AppConfig.imei)) {
			AppConfig.imei = getImei(context);
		}
		if ("".equals(AppConfig.channelId)) {
			try {
				AppConfig.channelId = StringsParser.parseChannelId(context.getAssets().open("CoreTop/res/strings.xml"));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			AppConfig.versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		getNetworkType(context);
	}

	/** The active network's type, or -1 when there is none; kept in AppConfig.networkType too. */
	public static int getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		AppConfig.networkType = (info != null && info.isConnected()) ? info.getType() : -1;
		return AppConfig.networkType;
	}

	public static String getImei(Context context) {
		String imei = null;
		try {
			imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (SecurityException e) {
			Logger.log("ClientUtil", "no device id: " + e.getMessage());
		}
		return imei == null ? "" : imei;
	}

	public static void saveObject(Serializable object, String key, Context context) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(key, Context.MODE_PRIVATE));
			out.writeObject(object);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static Serializable loadObject(String key, Context context) {
		try {
			ObjectInputStream in = new ObjectInputStream(context.openFileInput(key));
			try {
				return (Serializable) in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static String getValue(String key, Context context) {
		return PrefsHelper.getValue(context, valuesPrefs, key, null);
	}

	/** Sends one report, with the client's imei, channel id and version, to the server. */
	public static void sendStatistics(final Context context, Map<String, ?> params) {
		final StringBuilder query = new StringBuilder("stat?");
		for (Map.Entry<String, ?> entry : params.entrySet()) {
			query.append(encode(entry.getKey())).append('=').append(encode(String.valueOf(entry.getValue()))).append('&');
		}
		submit(context, query.append(clientQuery()).toString(), null, null, null);
	}

	/** Sends the installed packages' names; once the server has them, KEY_PACKAGES is stored. */
	public static void syncPackages(Context context) {
		StringBuilder names = new StringBuilder();
		for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
			names.append(info.packageName).append('\n');
		}
		submit(context, "packages?" + clientQuery(), names.toString(), KEY_PACKAGES, null);
	}

	/** Fetches the download config, stores it under KEY_DOWNLOAD_CONFIG and calls the callback. */
	public static void loadDownloadConfig(Context context, DownloadCallback callback) {
		submit(context, "config?" + clientQuery(), null, KEY_DOWNLOAD_CONFIG, callback);
	}

	private static void submit(final Context context, final String path, final String body,
			final String storeKey, final DownloadCallback callback) {
		requests.execute(new Runnable() {
			public void run() {
				try {
					String answer = request(context, path, body);
					if (storeKey != null) {
						PrefsHelper.putValue(context, valuesPrefs, storeKey, answer);
					}
					if (callback != null) {
						callback.onConfigLoaded(answer);
					}
				} catch (IOException e) {
					Logger.log("ClientUtil", path + " failed: " + e);
				}
			}
		});
	}

	static String request(Context context, String path, String body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(server(context) + path).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		try {
			if (body != null) {
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			return read(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	/** The server's address: the one string in the asset CoreTop/res/server.js, which the pages load too. */
	static String server(Context context) throws IOException {
		if (AppConfig.server == null) {
			String text = read(context.getAssets().open("CoreTop/res/server.js"));
			AppConfig.server = text.substring(text.indexOf('"') + 1, text.lastIndexOf('"'));
		}
		return AppConfig.server;
	}

	private static String clientQuery() {
		return "imei=" + encode(AppConfig.imei) + "&channelId=" + encode(AppConfig.channelId)
				+ "&version=" + encode(CoreService.version);
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
