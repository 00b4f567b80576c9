package com.example.servicejar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;

import com.pellavio.kittyinthebox.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

public class StartTest extends ServerTest {

    @Test
    public void launcherStartsServiceSetsAlarmAndOpensBothTops() throws Exception {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);

        // Starting the launcher sends ACTION_START. resolveService checks that the manifest maps
        // it to CoreService.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ServiceStarter.ACTION_START, started.getAction());
        ResolveInfo service = app.getPackageManager().resolveService(started, 0);
        assertEquals(CoreService.class.getName(), service.serviceInfo.name);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm repeats hourly with the same action, so the service is started again each
        // hour.
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
        assertEquals(ServiceStarter.ACTION_START, shadowOf(alarm.operation).getSavedIntent().getAction());

        // The service, once started, caches the game list for the game top page.
        Robolectric.buildService(CoreService.class, started).create().startCommand(0, 1);
        // Waits until the apps request has been answered. Its query is not checked here, only that
        // the cache was written.
        server.received("apps");
        // The cached default data is exactly the server's answer body.
        assertEquals(ANSWER, new GameTop(app, "", "", "no", null).getCacheDefaultData());

        // The launcher's first button opens the game top and the second opens the soft top. Both
        // pass isPackageManage "yes".
        ViewGroup buttons = (ViewGroup) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        Class<?>[] screens = {TopActivity.class, ApplyActivity.class};
        for (int i = 0; i < screens.length; i++) {
            buttons.getChildAt(i).performClick();
            Intent opened = shadowOf(launcher).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            assertEquals("yes", opened.getStringExtra("isPackageManage"));
        }
    }
}
