package com.example.servicejar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

public class ScreensTest extends ServerTest {

    static WebView webView(Activity activity) {
        // The screen's root is the first child of the content view, and the web view is the root's
        // first child. Changing the layout order breaks this lookup.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) root.getChildAt(0);
    }

    /** Checks that the screen loads its page from the app's assets, and hides its progress bar once loaded. */
    static ShadowWebView loaded(Activity activity, String page, ProgressBar progressBar) throws Exception {
        ShadowWebView view = shadowOf(webView(activity));
        assertEquals("file:///android_asset/" + page, view.getLastLoadedUrl());
        // Opening the asset throws if the page is not packaged, so the URL must point at a real
        // file.
        activity.getAssets().open(page).close();
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        // Robolectric's web view loads nothing, so the page-finished callback is invoked here by
        // hand.
        view.getWebViewClient().onPageFinished(webView(activity), view.getLastLoadedUrl());
        assertEquals(View.GONE, progressBar.getVisibility());
        return view;
    }

    @Test
    public void gameTopLoadsPageAnswersAndReportsLeaving() throws Exception {
        // "yes" for isPackageManage makes isDownloadManage true; c and c2 become the app channel
        // id and cid.
        Intent intent = new Intent(app, TopActivity.class)
                .putExtra("isPackageManage", "yes").putExtra("c", "ch7").putExtra("c2", "cid9");
        ActivityController<TopActivity> controller = Robolectric.buildActivity(TopActivity.class, intent).setup();
        TopActivity activity = controller.get();
        GameTop top = (GameTop) loaded(activity, "CoreTop/gameTop/index.html", activity.progressBar)
                .getJavascriptInterface("appTop");

        assertTrue(top.isDownloadManage());
        assertEquals("ch7", top.getAppChannelId());
        assertEquals("cid9", top.getAppCid());
        // The channel id comes from the app, not from the intent extras.
        assertEquals("1001", top.getChannelId());
        // This package is not installed on the test device.
        assertFalse(top.isInstall("com.example.boxjumper"));

        // Pausing finishes the game top and reports stat type 34. received waits for that request
        // to be sent.
        controller.pause();
        assertTrue(activity.isFinishing());
        assertEquals("34", server.received("stat").get(0).get("type"));
    }

    @Test
    public void softTopLoadsPageAnswersAndReportsLeaving() throws Exception {
        ActivityController<ApplyActivity> controller = Robolectric.buildActivity(ApplyActivity.class).setup();
        ApplyActivity activity = controller.get();
        AppTop top = (AppTop) loaded(activity, "CoreTop/softTop/index.html", activity.progressBar)
                .getJavascriptInterface("appTop");

        assertFalse(top.isDownloadManage());
        assertEquals(ApplyActivity.softType, top.flag);
        // The app's own package always counts as installed.
        assertTrue(top.isInstall(app.getPackageName()));
        top.close();
        assertTrue(activity.isFinishing());
        // close sends the finished broadcast. It is the first broadcast, coming before the stat on
        // pause.
        assertEquals(ClientUtil.ACTION_APPLY_FINISHED, shadowOf(app).getBroadcastIntents().get(0).getAction());

        controller.pause();
        // The soft top reports type 35, where the game top reports 34.
        assertEquals("35", server.received("stat").get(0).get("type"));
    }

    @Test
    public void detailLoadsPageOfItsApp() throws Exception {
        Intent intent = new Intent(app, TableActivity.class).putExtra("id", "3").putExtra("flag", "soft");
        TableActivity activity = Robolectric.buildActivity(TableActivity.class, intent).setup().get();
        AppDetail detail = (AppDetail) loaded(activity, "CoreTop/detail/index.html", activity.progressBar)
                .getJavascriptInterface("appDetail");

        assertEquals("3", detail.getId());
        assertEquals("1001", detail.getChannelId());
        assertEquals(CoreService.version, detail.getVersion());
    }

    @Test
    public void detailLinkOnEitherTopOpensDetail() {
        Activity[] tops = {Robolectric.setupActivity(TopActivity.class), Robolectric.setupActivity(ApplyActivity.class)};
        // Flags pair with tops by index.
        String[] flags = {TopActivity.gameType, ApplyActivity.softType};
        for (int i = 0; i < tops.length; i++) {
            WebView view = webView(tops[i]);
            // Ordinary URLs are left to the web view. Only a "detail:" link opens the detail
            // screen, with the id taken after the colon and the flag of the top it came from.
            assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://127.0.0.1/x"));
            assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "detail:2"));
            Intent opened = shadowOf(tops[i]).getNextStartedActivity();
            assertEquals(TableActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals("2", opened.getStringExtra("id"));
            assertEquals(flags[i], opened.getStringExtra("flag"));
        }
    }
}
