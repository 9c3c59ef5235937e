/*
 * Shows a floating system overlay at the top of the screen, with a header bar and an embedded
 * WebView that renders HTML passed from JavaScript. Configuration actions store values in fields.
 * The colors are read when show builds the overlay, and the height percent is read then and again
 * each time the header re-expands it. show builds the window on the UI thread and replaces any
 * current overlay. Tapping the header collapses or expands it, and the close label or the hide
 * action removes it. canDrawOverlays checks the overlay permission, and showSettingScreen opens
 * the page where the user can grant it.
 */
package plugin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.evdarel.lead.mobile.app.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class CDVOverlayView extends CordovaPlugin
{
    private static final String TAG = CDVOverlayView.class.getSimpleName();

    /**
     * Set in initialize and used for adding, resizing and removing the overlay window.
     */
    private WindowManager mWindowManager;
    private View mOverlayView;
    /**
     * Screen height in pixels, captured once in initialize and not refreshed afterwards.
     */
    private int mDisplayHeight;

    /**
     * Overlay height as a percent of mDisplayHeight; with the default 30 on a 2000 px display the
     * height is 2000 * 30 / 100 = 600 px.
     */
    private int mHeightPercent = 30;
    /**
     * Passed to Color.parseColor when the overlay is built, so it must be a format that method
     * accepts, such as #RRGGBB; an unparsable string throws inside the UI-thread runnable.
     */
    private String mHeaderTextColor = "#FFFFFF";
    private String mHeaderColor = "#0E0945";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView)
    {
        super.initialize(cordova, webView);
        mWindowManager = (WindowManager) cordova.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = mWindowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mDisplayHeight = size.y;
        Log.d(TAG, "Initialized");
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        Log.d(TAG, "Call: execute " + action);
        if ("show".equals(action))
        {
            String headerText = args.getString(0);
            // JSONArray.isNull is also true when index 1 is absent, so a one-argument call gets
            // the built-in sample page.
            String webPage = args.isNull(1) ? null : args.getString(1);
            if (webPage == null)
            {
                webPage = "<html lang=\"en\">\n" +
                        "<head>\n" +
                        "    <style type=\"text/css\">\n" +
                        "        body { background-color: #FFFFFF; }\n" +
                        "        h1 { color: #DF1960; }\n" +
                        "        p { color: #0F55BD; }\n" +
                        "    </style>\n" +
                        "</head>\n" +
                        "<body>\n" +
                        "    <h1>This is a heading</h1>\n" +
                        "    <p>This is a paragraph of text.</p>\n" +
                        "</body>\n" +
                        "</html>";
            }
            showOverlayView(headerText, webPage);
        }
        else if ("hide".equals(action))
        {
            // Queued behind show's runnable, so a hide right after a show removes that overlay.
            cordova.getActivity().runOnUiThread(this::hideOverlayView);
        }

        else if("canDrawOverlays".equals(action))
        {
            // Reports the overlay permission as an OK boolean result.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, canDrawOverlays()));

        }
        else if("showSettingScreen".equals(action))
        {
            showSettingScreen();
        }
        else if("setHeightPercent".equals(action))
        {
            // No range check; for example, 50 makes the next shown or re-expanded overlay half the
            // screen height.
            this.mHeightPercent = args.getInt(0);
        }
        else if("setHeaderTextColor".equals(action))
        {
            mHeaderTextColor = args.getString(0);
        }
        else if("setHeaderColor".equals(action))
        {
            mHeaderColor = args.getString(0);
        }
        return true;
    }

    private void showOverlayView(final String title, final String webData)
    {

        // From API 26 (O) overlay windows use TYPE_APPLICATION_OVERLAY; older versions use
        // TYPE_SYSTEM_ALERT.
        int layoutFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        final LayoutInflater layoutInflater = LayoutInflater.from(cordova.getContext());
        // NOT_FOCUSABLE leaves key input with the app underneath, and
        // NOT_TOUCH_MODAL lets touches outside the overlay pass through.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, mDisplayHeight * mHeightPercent / 100,
                layoutFlag, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Anchored to the top edge. The height above is fixed at call time, e.g. 2400 px * 30 /
        // 100 = 720 px.
        params.gravity = Gravity.TOP;
        // Views and the window are touched only on the UI thread; params is shared with the header
        // click listener, which changes its height.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                        // A show while an overlay is up replaces it.
                        hideOverlayView();
                        // Inflated without a parent because the view becomes the root of its own
                        // window.
                        mOverlayView = layoutInflater.inflate(R.layout.layout, null);
                        final WebView webView = mOverlayView.findViewById(R.id.webView);
                        webView.setWebViewClient(new WebViewClient());
                        webView.getSettings().setJavaScriptEnabled(true);
                        // The HTML string is loaded directly with an empty base URL and JavaScript
                        // enabled.
                        webView.loadDataWithBaseURL("", webData, "text/html", "UTF-8", null);

                        final TextView headerTextView = mOverlayView.findViewById(R.id.headerTextView);
                headerTextView.setTextColor(Color.parseColor(mHeaderTextColor));
                        headerTextView.setText(title);

                final TextView stateTextView = mOverlayView.findViewById(R.id.stateTextView);
                stateTextView.setTextColor(Color.parseColor(mHeaderTextColor));

                        final View headerLayout = mOverlayView.findViewById(R.id.headerLayout);
                        headerLayout.setBackgroundColor(Color.parseColor(mHeaderColor));
                        headerLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // "-" marks the expanded state: a click shrinks the window to the
                                // header (WRAP_CONTENT) and hides the WebView. Any other text,
                                // including the label's initial layout value, expands back to the
                                // percent height.
                                if ("-".equals(stateTextView.getText().toString())) {
                                    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                                    webView.setVisibility(View.GONE);
                                    stateTextView.setText("+");
                                } else {
                                    params.height = mDisplayHeight * mHeightPercent / 100;
                                    webView.setVisibility(View.VISIBLE);
                                    stateTextView.setText("-");
                                }
                                // Applies the changed params to the window that is already shown.
                                mWindowManager.updateViewLayout(mOverlayView, params);
                            }
                        });

                final TextView closeTextView = mOverlayView.findViewById(R.id.closeTextView);
                closeTextView.setTextColor(Color.parseColor(mHeaderTextColor));
                        closeTextView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Closes the same way as the hide action.
                                hideOverlayView();
                            }
                        });
                // Added last, so the window appears with its content, colors and listeners already
                // set.
                mWindowManager.addView(mOverlayView, params);

                       }
        });
    }

    private void hideOverlayView()
    {
        // Returns early when nothing is shown, so show, close and hide can all call it
        // unconditionally.
        if (mOverlayView == null) return;
        mWindowManager.removeView(mOverlayView);
        mOverlayView = null;
    }

    @Override
    public void onDestroy()
    {
        // Removes any overlay window along with the plugin.
        hideOverlayView();
    }

    private boolean canDrawOverlays()
    {
        Context context = cordova.getContext();
        return Settings.canDrawOverlays(context);
    }

    private void showSettingScreen()
    {
        Context context = cordova.getContext();
        // The package URI opens the overlay permission page for this app rather than the general
        // list.
        Uri uri = Uri.parse("package:" + context.getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri);
        // No result is sent back; the app learns the outcome only by calling canDrawOverlays
        // later.
        context.startActivity(intent);
    }
}
