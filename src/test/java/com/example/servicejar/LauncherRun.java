package com.example.servicejar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;

import com.pellavio.kittyinthebox.MainActivity;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start (README): runs the app in Robolectric from its launcher against the server stand-in
 * that stubs/server.py runs, and prints what it did. It is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherRun {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        Intent service = shadowOf(app).getNextStartedService();
        System.out.println("Service started: " + service.getAction() + " -> "
                + app.getPackageManager().resolveService(service, 0).serviceInfo.name);
        Robolectric.buildService(CoreService.class, service).create().startCommand(0, 1);
        ClientUtil.requests.submit(() -> { }).get();
        System.out.println("Game list cached from " + ClientUtil.server(app) + ": "
                + ClientUtil.loadObject(ClientUtil.CACHE_DEFAULT_DATA, app));

        ViewGroup buttons = (ViewGroup) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            Button button = (Button) buttons.getChildAt(i);
            button.performClick();
            Intent opened = shadowOf(launcher).getNextStartedActivity();
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                    Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup();
            System.out.println("Button \"" + button.getText() + "\" opens " + opened.getComponent().getShortClassName()
                    + ": " + shadowOf(ScreensTest.webView(screen.get())).getLastLoadedUrl());
            screen.pause();
        }
        ClientUtil.requests.submit(() -> { }).get();
        try {
            System.out.println("Reports the stand-in received: " + ClientUtil.request(app, "stats", null));
        } catch (IOException e) {
            System.out.println("The stand-in can't be reached: " + e);
        }
    }
}
