package com.example.servicejar;

import android.app.Application;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Each test with its own server, no download records, and external storage mounted. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    static final String ANSWER = "[{\"id\":\"1\",\"name\":\"Box Jumper\"}]";

    TestServer server;
    Application app;

    @Before
    public void setUpServer() throws Exception {
        server = new TestServer(ANSWER);
        // Points the app at this test's server before any request is sent.
        AppConfig.server = server.url();
        // Clears download records held in a static, so they do not carry over between tests.
        GoogleDownloader.records = null;
        // Downloads need external storage to be mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
