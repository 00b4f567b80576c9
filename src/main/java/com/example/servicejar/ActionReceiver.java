package com.example.servicejar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Package added and removed, and connectivity changes.
 */
public class ActionReceiver extends BroadcastReceiver {
    
    String tag = "ActionReceiver";
    
    /**
     * Moves a record from status 2 to 3 once its package shows up, and reports statistic type 16
     * with the record's own flag. Records in any other status, or a null cache, are left
     * unchanged.
     */
    public void handlePackageAdded(Context context, String packageName) {
        HashMap<String, DownloadInfo> cache = GoogleDownloader.getCache(context);
        if (cache != null) {
            DownloadInfo info = cache.get(packageName);
            // completed task and was not installed.
            if (info != null && info.status == 2) {
                info.status = 3;
                GoogleDownloader.saveRecord(context, packageName, info);
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("type", "16");
                params.put("p", packageName);
                params.put("flag", info.flag);
                ClientUtil.sendStatistics(context, params);
            }
        }
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            context.sendBroadcast(new Intent(ClientUtil.ACTION_PACKAGES_CHANGED));
            context.sendBroadcast(new Intent(ClientUtil.ACTION_APP_INSTALLED));
            ClientUtil.syncPackages(context);
            String dataString = intent.getDataString();
            if (dataString != null) {
                // strip the "package:" prefix
                handlePackageAdded(context, dataString.substring(8));
            }
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            context.sendBroadcast(new Intent(ClientUtil.ACTION_PACKAGES_CHANGED));
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            context.sendBroadcast(new Intent(ClientUtil.ACTION_PACKAGES_CHANGED));
            // The package list and download config are fetched only when nothing is stored yet, so
            // later connectivity changes do not fetch them again.
            if (ClientUtil.getValue(ClientUtil.KEY_PACKAGES, context) == null) {
                ClientUtil.syncPackages(context);
            }
            if (ClientUtil.getValue(ClientUtil.KEY_DOWNLOAD_CONFIG, context) == null) {
                ClientUtil.loadDownloadConfig(context, null);
            }
        }
        // Runs for every intent this receiver gets, whatever its action, so each broadcast also
        // reschedules and starts the service.
        new ServiceStarter(context.getApplicationContext()).schedule();
        context.startService(new Intent(ServiceStarter.ACTION_START));
    }
    
}
