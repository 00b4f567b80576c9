package com.example.servicejar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;

public class DownloadFlowTest extends ServerTest {

    static final String PKG = "com.example.boxjumper";

    static File apk(String packageName) {
        return new File(Environment.getExternalStorageDirectory() + "/baoruan_download/SingleSpirit/", packageName + "_0.apk");
    }

    static File write(File file) throws IOException {
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        return file;
    }

    static int status(String id) {
        return GoogleDownloader.records.get(id).status;
    }

    GameTop gameTop() {
        return (GameTop) shadowOf(ScreensTest.webView(Robolectric.setupActivity(TopActivity.class))).getJavascriptInterface("appTop");
    }

    OldStorageDownloadManager downloads() {
        return Shadow.extract(app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    void assertReport(int index, String type, String flag) throws Exception {
        Map<String, String> report = server.received("stat").get(index);
        assertEquals(type, report.get("type"));
        assertEquals(PKG, report.get("p"));
        assertEquals(flag, report.get("flag"));
    }

    /** Finishes the download that a page began and installs its package: the record goes 1, 2, 3; reports 12 and 16. */
    void finishAndInstall(String flag) throws Exception {
        ServiceController<CoreService> service = Robolectric.buildService(CoreService.class).create();
        DownloadInfo info = GoogleDownloader.getCache(app).get(PKG);
        assertEquals(1, info.status);
        DownloadManager.Request request = downloads().getRequest(info.downloadId);
        assertTrue(shadowOf(request).getUri().toString().startsWith(server.url() + "download?id=1&imei="));
        write(OldStorageDownloadManager.destination(request));

        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, info.downloadId));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, status(PKG));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk(PKG)), install.getData());
        assertNull(downloads().getRequest(info.downloadId));
        assertReport(0, "12", flag);

        new ActionReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG)));
        assertEquals(3, status(PKG));
        assertReport(1, "16", flag);
        service.destroy();
    }

    @Test
    public void gameFromGameTopDownloadsInstallsAndReports() throws Exception {
        assertTrue(gameTop().down("ch", "cid", server.url() + "download?id=1", PKG, "Box Jumper"));
        assertEquals("Box Jumper", PrefsHelper.getValue(app, PrefsHelper.appNamePrefs, PKG, ""));
        finishAndInstall(TopActivity.gameType);
    }

    @Test
    public void appFromDetailPageDownloadsInstallsAndReports() throws Exception {
        Intent intent = new Intent(app, TableActivity.class).putExtra("id", "1");
        AppDetail detail = (AppDetail) shadowOf(ScreensTest.webView(Robolectric.buildActivity(TableActivity.class, intent)
                .setup().get())).getJavascriptInterface("appDetail");
        assertTrue(detail.down(server.url() + "download?id=1", PKG, "Box Jumper"));
        assertEquals("Box Jumper", PrefsHelper.getValue(app, PrefsHelper.appNamePrefs, PKG, ""));
        finishAndInstall(AppDetail.flag);
    }

    @Test
    public void appFromSoftTopDownloadsInstallsAndReports() throws Exception {
        AppTop top = (AppTop) shadowOf(ScreensTest.webView(Robolectric.setupActivity(ApplyActivity.class)))
                .getJavascriptInterface("appTop");
        assertTrue(top.down("", "", server.url() + "download?id=1", PKG, "Box Jumper"));
        finishAndInstall(ApplyActivity.softType);
    }

    @Test
    public void resumeResetsRecordsWhoseFileIsGone() throws Exception {
        write(new File(apk("kept1") + GoogleDownloader.tempSuffix));
        write(apk("kept2"));
        write(apk("kept3"));
        Class<?>[] screens = {TopActivity.class, ApplyActivity.class, TableActivity.class};
        for (Class<?> screen : screens) {
            int[] seeded = {1, 2, 3};
            for (int status : seeded) {
                GoogleDownloader.saveRecord(app, "gone" + status, new DownloadInfo(7, status, "gone" + status));
                GoogleDownloader.saveRecord(app, "kept" + status, new DownloadInfo(7, status, "kept" + status));
            }
            Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup();
            String where = screen.getSimpleName();
            assertEquals(where, 0, status("gone1"));
            assertEquals(where, 0, status("gone2"));
            assertEquals(where, 4, status("gone3"));
            assertEquals(where, 1, status("kept1"));
            assertEquals(where, 2, status("kept2"));
            assertEquals(where, 3, status("kept3"));
        }
    }

    @Test
    public void cancellingRunningDownloadRemovesIt() throws Exception {
        GameTop top = gameTop();
        top.down("ch", "cid", server.url() + "download?id=1", PKG, "Box Jumper");
        long id = GoogleDownloader.records.get(PKG).downloadId;
        assertTrue(top.isDownStatus(PKG));
        assertTrue(top.delDownLoadingPackage(PKG, "Box Jumper"));
        assertEquals(0, status(PKG));
        assertNull(downloads().getRequest(id));
        assertFalse(top.delDownLoadingPackage(PKG, "Box Jumper"));
    }

    @Test
    public void deletingPackagesResetsRecords() throws Exception {
        GameTop top = gameTop();
        for (String id : new String[] {PKG, "downloaded", "installed"}) {
            write(apk(id));
        }
        GoogleDownloader.saveRecord(app, PKG, new DownloadInfo(-1, 2, PKG));
        GoogleDownloader.saveRecord(app, "downloaded", new DownloadInfo(-1, 2, "downloaded"));
        GoogleDownloader.saveRecord(app, "installed", new DownloadInfo(-1, 3, "installed"));

        assertTrue(top.delPackage(PKG, "Box Jumper"));
        assertFalse(apk(PKG).exists());
        assertEquals(0, status(PKG));
        assertFalse(top.delPackage(PKG, "Box Jumper"));

        top.delAllPackage();
        assertFalse(apk("downloaded").exists());
        assertFalse(apk("installed").exists());
        assertEquals(0, status("downloaded"));
        assertEquals(4, status("installed"));
    }

    @Test
    public void downSuccessRecordsPackageFoundAfterDataCleared() throws Exception {
        GameTop top = gameTop();
        assertFalse(top.isDownSuccess(PKG));
        write(apk(PKG));
        assertTrue(top.isDownSuccess(PKG));
        assertEquals(2, status(PKG));
        assertEquals(TopActivity.gameType, GoogleDownloader.records.get(PKG).flag);
    }
}
