package com.example.servicejar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ClientUtilTest extends ServerTest {

    @Test
    public void sendStatisticsSendsParamsWithClientValues() throws Exception {
        AppConfig.imei = "86001";
        AppConfig.channelId = "1001";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("type", "12");
        params.put("p", "com.example.boxjumper");
        ClientUtil.sendStatistics(app, params);

        Map<String, String> report = server.received("stat").get(0);
        assertEquals("12", report.get("type"));
        assertEquals("com.example.boxjumper", report.get("p"));
        assertEquals("86001", report.get("imei"));
        assertEquals("1001", report.get("channelId"));
        assertEquals(CoreService.version, report.get("version"));
    }

    @Test
    public void syncPackagesSendsInstalledNamesAndStoresAnswer() throws Exception {
        ClientUtil.syncPackages(app);

        assertTrue(server.received("packages").get(0).get("body").contains(app.getPackageName() + "\n"));
        assertEquals(ANSWER, ClientUtil.getValue(ClientUtil.KEY_PACKAGES, app));
    }

    @Test
    public void loadDownloadConfigStoresConfigAndCallsBack() throws Exception {
        final List<String> loaded = new ArrayList<String>();
        ClientUtil.loadDownloadConfig(app, config -> loaded.add(config));

        assertEquals(1, server.received("config").size());
        assertEquals(ANSWER, ClientUtil.getValue(ClientUtil.KEY_DOWNLOAD_CONFIG, app));
        assertEquals(ANSWER, loaded.get(0));
    }

    @Test
    public void unreachableServerStoresNothing() throws Exception {
        server.stop();
        final List<String> loaded = new ArrayList<String>();
        ClientUtil.sendStatistics(app, new HashMap<String, Object>());
        ClientUtil.syncPackages(app);
        ClientUtil.loadDownloadConfig(app, config -> loaded.add(config));

        assertTrue(server.received("config").isEmpty());
        assertNull(ClientUtil.getValue(ClientUtil.KEY_PACKAGES, app));
        assertNull(ClientUtil.getValue(ClientUtil.KEY_DOWNLOAD_CONFIG, app));
        assertTrue(loaded.isEmpty());
    }
}
