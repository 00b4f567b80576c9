package com.example.servicejar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import java.util.List;

import org.junit.Test;

public class ActionReceiverTest extends ServerTest {

    void assertBroadcastChangedAndServiceRestarted() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(ClientUtil.ACTION_PACKAGES_CHANGED, sent.get(0).getAction());
        assertEquals(ServiceStarter.ACTION_START, shadowOf(app).getNextStartedService().getAction());
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void packageRemovedAnnouncesChange() {
        new ActionReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.yarnrace")));

        assertBroadcastChangedAndServiceRestarted();
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void connectivityChangeFillsMissingValuesOnce() throws Exception {
        new ActionReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        assertBroadcastChangedAndServiceRestarted();
        assertEquals(1, server.received("packages").size());
        assertEquals(ANSWER, ClientUtil.getValue(ClientUtil.KEY_PACKAGES, app));
        assertEquals(ANSWER, ClientUtil.getValue(ClientUtil.KEY_DOWNLOAD_CONFIG, app));

        new ActionReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(1, server.received("packages").size());
        assertEquals(1, server.received("config").size());
    }
}
