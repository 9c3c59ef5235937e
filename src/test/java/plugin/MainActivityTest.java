/*
 * Starts the app through CordovaApp, prints each plugin entry Cordova read from config.xml, and
 * checks that the three services resolve to classes of package plugin and that the web view opened
 * the launch page.
 */
package plugin;

import static org.junit.Assert.assertEquals;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

/** The README's start: MainActivity starts and Cordova loads the plugins of config.xml. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithThePluginsOfConfigXmlAndOpensTheLaunchPage() throws Exception {
        CordovaApp app = new CordovaApp();
        // Read by reflection since the field is not public.
        Field pluginEntries = CordovaActivity.class.getDeclaredField("pluginEntries");
        pluginEntries.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<PluginEntry> entries = (List<PluginEntry>) pluginEntries.get(app.activity);
        for (PluginEntry entry : entries) {
            System.out.println("plugin " + entry.service + ": " + entry.pluginClass);
        }
        for (String service : new String[] {"CDVCallObserver", "CDVInAppUpdate", "CDVOverlayView"}) {
            // getPlugin creates each plugin if not yet made, so this checks the class that
            // config.xml names for the service.
            assertEquals("plugin." + service, app.pluginManager().getPlugin(service).getClass().getName());
        }
        System.out.println("launch page: " + app.webView.getUrl());
        assertEquals("https://localhost/index.html", app.webView.getUrl());
    }
}
