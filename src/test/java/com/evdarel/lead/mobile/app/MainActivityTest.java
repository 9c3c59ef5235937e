package com.evdarel.lead.mobile.app;

import static org.junit.Assert.assertEquals;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

import stubs.AndroidKeyStoreStandIn;

/** Job 1, and the README's start: MainActivity starts and Cordova loads the plugins of config.xml. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithThePluginsOfConfigXmlAndOpensTheLaunchPage() throws Exception {
        AndroidKeyStoreStandIn.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CordovaWebView webView = (CordovaWebView) field("appView").get(activity);

        @SuppressWarnings("unchecked")
        List<PluginEntry> entries = (List<PluginEntry>) field("pluginEntries").get(activity);
        for (PluginEntry entry : entries) {
            System.out.println("plugin " + entry.service + ": " + entry.pluginClass);
        }
        for (String service : new String[] {"CDVCallObserver", "CDVInAppUpdate", "CDVOverlayView"}) {
            CordovaPlugin plugin = webView.getPluginManager().getPlugin(service);
            assertEquals("plugin." + service, plugin.getClass().getName());
        }
        System.out.println("launch page: " + webView.getUrl());
        assertEquals("https://localhost/index.html", webView.getUrl());
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field field = CordovaActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
