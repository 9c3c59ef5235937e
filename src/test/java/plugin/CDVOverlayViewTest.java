/*
 * Calls CDVOverlayView's actions through the CordovaApp harness and inspects the windows that
 * Robolectric's window manager holds: the overlay's header text and colors, the HTML its WebView
 * loaded, the window height, and what taps on the header and close views do. Header and height
 * settings are made before show and read back from the window it adds.
 */
package plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.evdarel.lead.mobile.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.stream.Collectors;

/** CDVOverlayView's actions and taps, on a screen 2340 px high. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h2340dp-mdpi")
public class CDVOverlayViewTest {
    private CordovaApp app;
    private ShadowWindowManagerImpl windows;

    @Before
    public void setUp() throws Exception {
        app = new CordovaApp();
        // The shadow lists every view added to the window manager, which is how the overlay is
        // found.
        windows = Shadow.extract(app.activity.getSystemService(Context.WINDOW_SERVICE));
    }

    @Test
    public void showPutsUpHeaderAndPageThatTapsCollapseExpandAndClose() throws Exception {
        app.exec("CDVOverlayView", "setHeightPercent", "[30]");
        app.exec("CDVOverlayView", "setHeaderTextColor", "[\"#112233\"]");
        app.exec("CDVOverlayView", "setHeaderColor", "[\"#445566\"]");
        app.exec("CDVOverlayView", "show", "[\"Taro Suzuki\", \"<p>lead</p>\"]");

        // onlyWindow fails unless exactly one overlay is on screen.
        View overlay = onlyWindow();
        TextView header = overlay.findViewById(R.id.headerTextView);
        assertEquals("Taro Suzuki", header.getText().toString());
        assertEquals(Color.parseColor("#112233"), header.getCurrentTextColor());
        assertEquals(Color.parseColor("#445566"), headerColor(overlay));
        WebView page = overlay.findViewById(R.id.webView);
        // The page HTML is loaded with loadDataWithBaseURL; the shadow keeps its last arguments.
        assertEquals("<p>lead</p>", shadowOf(page).getLastLoadDataWithBaseURL().data);
        // 30% of 2340 px.
        assertEquals(702, height(overlay));

        View headerLayout = overlay.findViewById(R.id.headerLayout);
        headerLayout.performClick();
        // A header tap collapses the window to WRAP_CONTENT and hides the page with GONE; a second
        // tap gives back the height of 702 px and shows the page.
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, height(overlay));
        assertEquals(View.GONE, page.getVisibility());
        headerLayout.performClick();
        assertEquals(702, height(overlay));
        assertEquals(View.VISIBLE, page.getVisibility());

        // The close view removes the overlay window.
        overlay.findViewById(R.id.closeTextView).performClick();
        assertTrue(overlays().isEmpty());

        // Settings apply to the next show; a null page shows the built-in one.
        app.exec("CDVOverlayView", "setHeightPercent", "[50]");
        app.exec("CDVOverlayView", "setHeaderColor", "[\"#FF0000\"]");
        app.exec("CDVOverlayView", "show", "[\"Hanako Sato\", null]");
        overlay = onlyWindow();
        // The qualifiers make the screen 2340 dp at mdpi, where 1 dp is 1 px, so 50% gives 1170 px
        // just as 30% gave 702 px.
        assertEquals(1170, height(overlay));
        assertEquals(Color.RED, headerColor(overlay));
        WebView builtIn = overlay.findViewById(R.id.webView);
        assertTrue(shadowOf(builtIn).getLastLoadDataWithBaseURL().data.contains("<h1>This is a heading</h1>"));

        // A second show replaces the overlay on screen.
        app.exec("CDVOverlayView", "show", "[\"Jiro Tanaka\", null]");
        assertEquals("Jiro Tanaka", ((TextView) onlyWindow().findViewById(R.id.headerTextView)).getText().toString());

        app.exec("CDVOverlayView", "hide", "[]");
        // hide removes the overlay as the close tap did.
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void canDrawOverlaysAnswersAndroidAndSettingScreenOpensForThisPackage() throws Exception {
        // ShadowSettings sets what Settings.canDrawOverlays returns; the action answers it as the
        // string "true" or "false".
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals("true", app.exec("CDVOverlayView", "canDrawOverlays", "[]").last());
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals("false", app.exec("CDVOverlayView", "canDrawOverlays", "[]").last());

        app.exec("CDVOverlayView", "showSettingScreen", "[]");
        Intent settings = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The settings screen opens on ACTION_MANAGE_OVERLAY_PERMISSION with a package URI naming
        // this app's package.
        assertEquals("package:com.evdarel.lead.mobile.app", settings.getDataString());
    }

    /** The windows holding the overlay's header; the activity's own window is left out. */
    private List<View> overlays() {
        return windows.getViews().stream().filter(v -> v.findViewById(R.id.headerLayout) != null).collect(Collectors.toList());
    }

    private View onlyWindow() {
        List<View> overlays = overlays();
        assertEquals(1, overlays.size());
        return overlays.get(0);
    }

    private static int height(View overlay) {
        // The view's layout params are the window's, so this is the window height in pixels, or
        // WRAP_CONTENT (-2) when collapsed.
        return overlay.getLayoutParams().height;
    }

    private static int headerColor(View overlay) {
        // The header color is the ColorDrawable set as headerLayout's background.
        return ((ColorDrawable) overlay.findViewById(R.id.headerLayout).getBackground()).getColor();
    }
}
