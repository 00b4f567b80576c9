package com.example.servicejar;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Kinds of operate to be handled in App detail page.
 * 
 */
public class AppDetail {
    
    private Context context = null;
    
    private PackageManager packageManager = null;
    
    private DownloadManager manager;
    
    private String id = "";
    
    public AppDetail(Context context, String id) {
        this.context = context;
        this.id = id;
    }
    
    /**
     * Only a status 1 record with a positive downloadId that DownloadManager really removed is
     * cancelled and stored as status 0. Every other case returns false and leaves the record
     * alone.
     */
    @JavascriptInterface
    public boolean delDownLoadingPackage(String packagename, String appName) {
        
        HashMap<String, DownloadInfo> downloadingMap = GoogleDownloader.getCache(context);
        DownloadInfo info = downloadingMap.get(packagename);
        if (info == null) {
            return false;
        }
        if (info.status == 1) {
            if (manager == null) {
                manager = (DownloadManager) context
                        .getSystemService(Context.DOWNLOAD_SERVICE);
            }
            
            // remove returns how many downloads it dropped, so 0 means nothing was cancelled.
            if (info.downloadId > 0 && manager.remove(info.downloadId) > 0) {
                info.status = 0;
                GoogleDownloader.storeRecord(context, packagename, info);
                Toast.makeText(context, "亲，" + appName + "已取消下载！",
                        Toast.LENGTH_SHORT).show();
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Deleting the finished apk sends status 2 back to 0 and status 3 to 4, which keeps installed
     * packages apart from never-downloaded ones. If the file is already gone, it returns false and
     * the record is unchanged.
     */
    @JavascriptInterface
    public boolean delPackage(String packagename) {
        DownloadInfo info = GoogleDownloader.getCache(context).get(packagename);
        if (info == null) {
            return false;
        }
        if (info.status == 2) {
            // Finished downloads are named <package>_0.apk in this folder, so com.foo becomes
            // com.foo_0.apk. Every method here builds the path the same way.
            File newpackageFile = new File(Environment.getExternalStorageDirectory().toString()
                    + "/baoruan_download/SingleSpirit/", packagename + "_0" + ".apk");
            if (newpackageFile.exists()) {
                newpackageFile.delete();
                info.status = 0;
                GoogleDownloader.storeRecord(context, packagename, info);
                return true;
            }
        } else if (info.status == 3) {
            File newpackageFile = new File(Environment.getExternalStorageDirectory().toString()
                    + "/baoruan_download/SingleSpirit/", packagename + "_0" + ".apk");
            if (newpackageFile.exists()) {
                newpackageFile.delete();
                info.status = 4;
                GoogleDownloader.storeRecord(context, packagename, info);
                return true;
            }
        }
        return false;
    }
    
    /**
     * Static, so every instance shares it. getFrom returns it, and it is passed to the downloader
     * and written into records created here.
     */
    public static String flag = "detail";
    
    /**
     * Start download game or software.
     * 
     * @param downLoadUrl : The url of the software or game
     * @param packageName : Software or game's package name.
     * @param name : Software or game's name.
     * @return : True if start download software or game, false for network exception or not
     *         activated external storage.
     */
    @JavascriptInterface
    public boolean down(String downLoadUrl, String packageName, String name) {
        // A network type of -1 is treated as no connection.
        if (ClientUtil.getNetworkType(context) == -1) {
            Toast.makeText(context, "亲，没有网络哦！", Toast.LENGTH_LONG).show();
            return false;
        }
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            // 未安装sd卡
            Toast.makeText(context, "亲，找不到手机的SD卡！", Toast.LENGTH_LONG).show();
            return false;
        }
        
        GoogleDownloader gDownloader = new GoogleDownloader(context, downLoadUrl, packageName, name,
                flag);
        gDownloader.startOrInstall();
        
        // The name is stored under the package name after startOrInstall, whatever that call did.
        PrefsHelper.putValue(context, PrefsHelper.appNamePrefs, packageName, name);
        return true;
    }
    
    /**
     * Reconciles records with files. Status 1 needs the partial file (apk name plus tempSuffix),
     * and statuses 2 and 3 need the finished apk. When the file is missing, 1 and 2 drop to 0 and
     * 3 drops to 4.
     */
    public void downloadCancelUpdateMap() {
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
    
    @JavascriptInterface
    public String getChannelId() {
        // An empty string means not loaded yet. A failed asset read leaves it empty, so the next
        // call tries again.
        if ("".equals(AppConfig.channelId)) {
            try {
                AppConfig.channelId = StringsParser.parseChannelId(context.getAssets()
                        .open("CoreTop/res/strings.xml"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return AppConfig.channelId;
    }
    
    @JavascriptInterface
    public String getFrom() {
        return AppDetail.flag;
    }
    
    @JavascriptInterface
    public String getId() {
        return id;
    }
    
    @JavascriptInterface
    public String getImei() {
        // Read once and cached, and read again while it stays empty.
        if ("".equals(AppConfig.imei)) {
            AppConfig.imei = ClientUtil.getImei(context);
        }
        return AppConfig.imei;
    }
    
    @JavascriptInterface
    public String getVersion() {
        return CoreService.version;
    }
    
    /**
     * Rebuilds a status 2 record with downloadId -1 when the apk is on mounted storage but no
     * record exists. Returns whether it did so.
     */
    public boolean handleCleanDataButPackageExist(String packageName) {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File newpackageFile = new File(Environment.getExternalStorageDirectory().toString()
                    + "/baoruan_download/SingleSpirit/", packageName + "_0" + ".apk");
            if (newpackageFile.exists()) {
                DownloadInfo info = new DownloadInfo(-1L, 2,
                        packageName, flag);
                GoogleDownloader.saveRecord(context, packageName, info);
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * This replaces the record with a new one (downloadId -1) and reports this class's static
     * flag, not the flag of the old record.
     */
    public void handleInstallSuccess(String packageName) {
        HashMap<String, DownloadInfo> cache = GoogleDownloader.getCache(context);
        if (cache != null) {
            DownloadInfo info = cache.get(packageName);
            // completed task and was not installed.
            if (info != null && info.status == 2) {
                DownloadInfo newinfo = new DownloadInfo(-1L,
                        3, packageName, flag);
                GoogleDownloader.saveRecord(context, packageName, newinfo);
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("type", "16");
                params.put("p", packageName);
                params.put("flag", flag);
                ClientUtil.sendStatistics(context, params);
            }
        }
    }
    
    public void handlePackageNotExist(String packageName) {
        HashMap<String, DownloadInfo> cache = GoogleDownloader.getCache(context);
        if (cache != null) {
            DownloadInfo info = cache.get(packageName);
            // any state except installed or downloading is reset.
            if (info != null && info.status != 3 && info.status != 1) {
                info.status = 0;
                GoogleDownloader.saveRecord(context, packageName, info);
            }
        }
    }
    
    /**
     * Returns true as soon as installApk is called, whether or not the install later succeeds.
     */
    @JavascriptInterface
    public boolean install(String packageName) {
        if (packageName == null || "".equals(packageName)) {
            return false;
        }
        
        File newpackageFile = new File(Environment.getExternalStorageDirectory().toString()
                + "/baoruan_download/SingleSpirit/", packageName + "_0" + ".apk");
        if (newpackageFile.exists()) {
            GoogleDownloader.installApk(newpackageFile, context);
            return true;
        }
        return false;
    }
    
    @JavascriptInterface
    public boolean isDownStatus(String packageName) {
        if (packageName == null || "".equals(packageName)) {
            return false;
        }
        
        HashMap<String, DownloadInfo> packageMap = GoogleDownloader.getCache(context);
        if (packageMap != null) {
            DownloadInfo info = packageMap.get(packageName);
            if (info != null) {
                if (info.status == 1) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * When the record or the whole cache is missing, this falls back to a file check that may
     * create a status 2 record as a side effect.
     */
    @JavascriptInterface
    public boolean isDownSuccess(String packageName) {
        if (packageName == null || "".equals(packageName)) {
            return false;
        }
        
        HashMap<String, DownloadInfo> packageMap = GoogleDownloader.getCache(context);
        if (packageMap != null) {
            DownloadInfo info = packageMap.get(packageName);
            if (info == null) {
                return handleCleanDataButPackageExist(packageName);
            } else if (info.status == 2) {
                return true;
            }
        } else {
            return handleCleanDataButPackageExist(packageName);
        }
        return false;
    }
    
    /**
     * Side effect: when the apk is absent, its record is reset through handlePackageNotExist.
     */
    @JavascriptInterface
    public boolean isExistsPackage(String packageName) {
        if (packageName == null || "".equals(packageName)) {
            return false;
        }
        File newpackageFile = new File(Environment.getExternalStorageDirectory().toString()
                + "/baoruan_download/SingleSpirit/", packageName + "_0" + ".apk");
        if (newpackageFile.exists()) {
            return true;
        } else {
            handlePackageNotExist(packageName);
        }
        
        return false;
    }
    
    @JavascriptInterface
    public boolean isInstall(String packageName) {
        if (packageName == null || "".equals(packageName)) {
            return false;
        }
        if (packageManager == null) {
            packageManager = context.getPackageManager();
        }
        PackageInfo packageInfo = null;
        try {
            // NameNotFoundException leaves packageInfo null, so a package unknown to
            // PackageManager yields false.
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        
        if (packageInfo != null) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns true for any non-empty name once startActivity returns without throwing.
     */
    @JavascriptInterface
    public boolean open(String packageName) {
        if (packageName == null || "".equals(packageName)) {
            return false;
        }
        String componentName = TableActivity.getLauncherActivity(context, packageName);
        context.startActivity(TopActivity.makeComponentIntent(packageName, componentName));
        
        return true;
    }
    
}
